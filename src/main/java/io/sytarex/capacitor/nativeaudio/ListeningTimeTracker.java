/*
 * Measures how long audio actually plays in each listening session, split into foreground and
 * background time, and saves all sessions as JSON in shared preferences. startSession picks the
 * active session, setActuallyPlaying and setAppForeground move its clock, and while playing a
 * main-thread task adds elapsed time and saves every five seconds. If the date in the session's
 * time zone changes, the active session ends and a new one with a random id continues.
 * getCheckpoints reports sessions with unacknowledged time or that have ended, and acknowledge
 * drops an ended session once all its time is acknowledged. Every entry point, including the
 * repeating task, locks the tracker.
 */
package io.sytarex.capacitor.nativeaudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ListeningTimeTracker {
    private static final String PREFS_NAME = "native_audio_listening";
    private static final String STATE_KEY = "state_v1";
    /**
     * Spacing of the repeating save while playing; play time since the last settle is not yet
     * stored, so a dead process loses up to about this much.
     */
    private static final long CHECKPOINT_INTERVAL_MS = 5000;

    /**
     * One listening record; accumulatedMs is kept equal to foregroundMs plus backgroundMs, and
     * acknowledgedMs is the part already confirmed through acknowledge.
     */
    private static final class Session {
        String sessionId;
        String ownerId;
        long courseId;
        String mediaId;
        String localDate;
        String timezone;
        long accumulatedMs;
        long foregroundMs;
        long backgroundMs;
        long acknowledgedMs;
        long startedAtMs;
        long updatedAtMs;
        boolean ended;

        /**
         * Compares every identity field except the id; startSession uses it to refuse reuse of an
         * id for different content.
         */
        boolean sameIdentity(String ownerId, long courseId, String mediaId, String localDate, String timezone) {
            return this.ownerId.equals(ownerId)
                && this.courseId == courseId
                && this.mediaId.equals(mediaId)
                && this.localDate.equals(localDate)
                && this.timezone.equals(timezone);
        }

        JSONObject toJson() {
            JSONObject value = new JSONObject();
            try {
                value.put("sessionId", sessionId);
                value.put("ownerId", ownerId);
                value.put("courseId", courseId);
                value.put("mediaId", mediaId);
                value.put("localDate", localDate);
                value.put("timezone", timezone);
                value.put("accumulatedMs", accumulatedMs);
                value.put("foregroundMs", foregroundMs);
                value.put("backgroundMs", backgroundMs);
                value.put("acknowledgedMs", acknowledgedMs);
                value.put("startedAtMs", startedAtMs);
                value.put("updatedAtMs", updatedAtMs);
                value.put("ended", ended);
            } catch (JSONException ignored) {
            }
            return value;
        }

        /**
         * A record without foregroundMs counts the whole accumulatedMs as foreground, then the
         * total is rebuilt from the two parts, so a record holding only accumulatedMs 9000 loads
         * as 9000 foreground, 0 background, 9000 total. Missing strings load as empty, numbers as
         * 0 and ended as false.
         */
        static Session fromJson(JSONObject value) {
            Session session = new Session();
            session.sessionId = value.optString("sessionId");
            session.ownerId = value.optString("ownerId");
            session.courseId = value.optLong("courseId");
            session.mediaId = value.optString("mediaId");
            session.localDate = value.optString("localDate");
            session.timezone = value.optString("timezone");
            session.accumulatedMs = value.optLong("accumulatedMs");
            session.foregroundMs = value.has("foregroundMs")
                ? value.optLong("foregroundMs")
                : session.accumulatedMs;
            session.backgroundMs = value.optLong("backgroundMs");
            session.accumulatedMs = session.foregroundMs + session.backgroundMs;
            session.acknowledgedMs = value.optLong("acknowledgedMs");
            session.startedAtMs = value.optLong("startedAtMs");
            session.updatedAtMs = value.optLong("updatedAtMs");
            session.ended = value.optBoolean("ended");
            return session;
        }
    }

    private final SharedPreferences preferences;
    /**
     * Keyed by session id in insertion order, which is also the order of the saved state and of
     * checkpoints.
     */
    private final LinkedHashMap<String, Session> sessions = new LinkedHashMap<>();
    /**
     * Bound to the main looper, so the checkpoint task runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Session activeSession;
    private boolean actuallyPlaying = false;
    /**
     * Decides which bucket settled time goes to; starts as true and can change even without an
     * active session.
     */
    private boolean appForeground = true;
    /**
     * elapsedRealtime of the last start or settle while playing, 0 otherwise; that clock is
     * unaffected by wall-clock changes, so adjusting the device time does not alter measured play
     * time.
     */
    private long playingStartedElapsedMs = 0;

    private final Runnable checkpointRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ListeningTimeTracker.this) {
                // Returning without reposting ends the chain once playback stops or the session
                // closes.
                if (!actuallyPlaying || activeSession == null) return;
                settleActiveClock();
                persist();
                handler.postDelayed(this, CHECKPOINT_INTERVAL_MS);
            }
        }
    };

    ListeningTimeTracker(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        restore();
    }

    /**
     * A different active session is settled and ended before the lookup, so it stays closed even
     * if this call then throws for an identity mismatch. Reusing an id with the same identity
     * reopens the stored session and keeps its counts; passing the active session's own id leaves
     * the playing state untouched.
     */
    synchronized String startSession(
        String sessionId,
        String ownerId,
        long courseId,
        String mediaId,
        String localDate,
        String timezone
    ) {
        if (
            activeSession != null
            && !activeSession.sessionId.equals(sessionId)
        ) {
            closeActiveSession();
        }

        Session session = sessions.get(sessionId);
        if (
            session != null
            && !session.sameIdentity(ownerId, courseId, mediaId, localDate, timezone)
        ) {
            throw new IllegalArgumentException("Listening session identity mismatch");
        }
        if (session == null) {
            session = new Session();
            session.sessionId = sessionId;
            session.ownerId = ownerId;
            session.courseId = courseId;
            session.mediaId = mediaId;
            session.localDate = localDate;
            session.timezone = timezone;
            session.startedAtMs = System.currentTimeMillis();
            session.updatedAtMs = session.startedAtMs;
            sessions.put(sessionId, session);
        }
        session.ended = false;
        activeSession = session;
        persist();
        return session.sessionId;
    }

    synchronized void setActuallyPlaying(boolean actuallyPlaying) {
        // Ignored without an active session or when the state does not change, so repeated calls
        // cannot double count.
        if (activeSession == null || this.actuallyPlaying == actuallyPlaying) return;
        // Settling must happen while the flag is still true, because settleActiveClock only counts
        // time when playing.
        if (this.actuallyPlaying) {
            settleActiveClock();
        }
        this.actuallyPlaying = actuallyPlaying;
        playingStartedElapsedMs = actuallyPlaying ? SystemClock.elapsedRealtime() : 0;
        if (actuallyPlaying) {
            // Removing first keeps only one checkpoint task pending.
            handler.removeCallbacks(checkpointRunnable);
            handler.postDelayed(checkpointRunnable, CHECKPOINT_INTERVAL_MS);
        } else {
            handler.removeCallbacks(checkpointRunnable);
        }
        persist();
    }

    synchronized void closeSession() {
        closeActiveSession();
    }

    synchronized void setAppForeground(boolean foreground) {
        // Time up to now goes to the old state before the flag flips: 10 s played in foreground
        // and then a switch to background adds 10000 to foregroundMs.
        if (appForeground == foreground) return;
        if (actuallyPlaying) settleActiveClock();
        appForeground = foreground;
        persist();
    }

    /**
     * Settles first so the reported counts include time up to this call.
     */
    synchronized JSONArray getCheckpoints() {
        if (actuallyPlaying) settleActiveClock();
        persist();
        JSONArray checkpoints = new JSONArray();
        for (Session session : sessions.values()) {
            // Open sessions with nothing new are skipped; ended sessions are always reported, even
            // when fully acknowledged, until acknowledge removes them.
            if (session.accumulatedMs <= session.acknowledgedMs && !session.ended) continue;
            checkpoints.put(session.toJson());
        }
        return checkpoints;
    }

    synchronized void acknowledge(String sessionId, long acknowledgedMs) {
        Session session = sessions.get(sessionId);
        if (session == null) return;
        // The acknowledged amount never goes back and never passes the total: with 5000
        // acknowledged and 8000 total, a call with 10000 sets 8000 and a call with 3000 leaves
        // 5000.
        session.acknowledgedMs = Math.max(
            session.acknowledgedMs,
            Math.min(acknowledgedMs, session.accumulatedMs)
        );
        // An ended session is forgotten once all of it is acknowledged; open sessions stay even
        // with nothing outstanding.
        if (session.ended && session.acknowledgedMs >= session.accumulatedMs) {
            sessions.remove(sessionId);
        }
        persist();
    }

    synchronized void discard(String sessionId) {
        // Discarding the active session stops its clock without settling, so play time since the
        // last settle is dropped with it.
        if (activeSession != null && activeSession.sessionId.equals(sessionId)) {
            actuallyPlaying = false;
            playingStartedElapsedMs = 0;
            handler.removeCallbacks(checkpointRunnable);
            activeSession = null;
        }
        sessions.remove(sessionId);
        persist();
    }

    /**
     * Settles, stops the clock and cancels the task, then marks the session ended; if settling
     * split the session at a date change, it is the new session that gets ended here.
     */
    private void closeActiveSession() {
        if (activeSession == null) return;
        if (actuallyPlaying) settleActiveClock();
        actuallyPlaying = false;
        playingStartedElapsedMs = 0;
        handler.removeCallbacks(checkpointRunnable);
        activeSession.ended = true;
        activeSession.updatedAtMs = System.currentTimeMillis();
        activeSession = null;
        persist();
    }

    private void settleActiveClock() {
        if (!actuallyPlaying || activeSession == null) return;
        long now = SystemClock.elapsedRealtime();
        // Clamped at zero so a start stamp later than now cannot subtract time.
        long delta = Math.max(0, now - playingStartedElapsedMs);
        if (appForeground) {
            activeSession.foregroundMs += delta;
        } else {
            activeSession.backgroundMs += delta;
        }
        activeSession.accumulatedMs = activeSession.foregroundMs + activeSession.backgroundMs;
        activeSession.updatedAtMs = System.currentTimeMillis();
        // Restamping means the next settle counts only time after this one.
        playingStartedElapsedMs = now;
        // The split runs after the delta is added, so all time up to now goes to the session being
        // left, even across midnight.
        splitAtLocalDateIfNeeded();
    }

    /**
     * Changes the ended session and the new one only in memory; every caller of settleActiveClock
     * saves afterwards. The new session starts with zero counts and no acknowledgement, and copies
     * the old identity except the date.
     */
    private void splitAtLocalDateIfNeeded() {
        if (activeSession == null) return;
        String nextDate = localDate(activeSession.timezone);
        if (nextDate.equals(activeSession.localDate)) return;

        Session old = activeSession;
        old.ended = true;
        Session next = new Session();
        next.sessionId = UUID.randomUUID().toString();
        next.ownerId = old.ownerId;
        next.courseId = old.courseId;
        next.mediaId = old.mediaId;
        next.localDate = nextDate;
        next.timezone = old.timezone;
        next.startedAtMs = System.currentTimeMillis();
        next.updatedAtMs = next.startedAtMs;
        sessions.put(next.sessionId, next);
        activeSession = next;
    }

    /**
     * Formats today's date in the given zone as yyyy-MM-dd; it is compared by string equality with
     * the stored localDate, so a date given to startSession in another format splits the session
     * at the first settle.
     */
    private static String localDate(String timezone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            TimeZone zone = TimeZone.getTimeZone(timezone);
            // An unknown or empty id comes back as GMT instead of throwing, and gets the device
            // zone as well.
            format.setTimeZone("GMT".equals(zone.getID()) && !"GMT".equals(timezone) ? TimeZone.getDefault() : zone);
        } catch (Exception ignored) {
            format.setTimeZone(TimeZone.getDefault());
        }
        return format.format(new Date());
    }

    private void restore() {
        String raw = preferences.getString(STATE_KEY, "");
        if (raw == null || raw.isEmpty()) return;
        try {
            JSONArray saved = new JSONObject(raw).optJSONArray("sessions");
            if (saved == null) return;
            for (int i = 0; i < saved.length(); i++) {
                Session session = Session.fromJson(saved.getJSONObject(i));
                // Playback state is not saved, so after a restart every restored session is marked
                // ended and none becomes active; they remain only to be reported and acknowledged.
                session.ended = true;
                sessions.put(session.sessionId, session);
            }
            // Writes the ended flags back at once.
            persist();
        } catch (JSONException ignored) {
            // A parse failure drops any sessions loaded so far; the stored string stays until the
            // next save replaces it.
            sessions.clear();
        }
    }

    /**
     * Rewrites the whole map under one key on every call, and commit writes synchronously on the
     * calling thread.
     */
    private void persist() {
        JSONArray saved = new JSONArray();
        for (Session session : sessions.values()) {
            saved.put(session.toJson());
        }
        JSONObject value = new JSONObject();
        try {
            value.put("version", 1);
            value.put("sessions", saved);
            preferences.edit().putString(STATE_KEY, value.toString()).commit();
        } catch (JSONException ignored) {
        }
    }
}
