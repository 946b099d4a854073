/*
 * Keeps a per-session ledger that decides which policy values may be read right now. A caller sets
 * the session, takes a Request before fetching, then reports the outcome through accept, fail,
 * unavailable or deny. Each of these is ignored unless the request still belongs to the same
 * generation and session and is not older than the last accepted one. All reads go through value,
 * which hides keys past the deadline, the session expiry or the capability's own TTL.
 */
package com.talnotia.skazka.access;

import java.util.Set;

public final class AccountAccess {
    /** Источник текущего времени в миллисекундах. */
    @FunctionalInterface public interface Clock { long millis(); }

    /** Снимок сессии пользователя, для которой запрашивается политика. */
    public static final class Session {
        public final String appId, userId, binding;
        public final long expiresAt;
        public Session(String appId, String userId, String binding, long expiresAt) {
            if (!AccessPolicy.identifier(appId) || userId == null || userId.isBlank() ||
                userId.length() > 128 || binding == null || binding.isBlank() ||
                binding.length() > 256 || expiresAt < 0) {
                throw new IllegalArgumentException("invalid_session");
            }
            this.appId = appId; this.userId = userId; this.binding = binding;
            this.expiresAt = expiresAt;
        }
        // Сравнение по содержимому, используемое только внутри AccountAccess.
        private boolean same(Session other) {
            return other != null && appId.equals(other.appId) && userId.equals(other.userId) &&
                   binding.equals(other.binding) && expiresAt == other.expiresAt;
        }
    }
    /** Неизменная единица ledger: pull и deny используют одну строго возрастающую sequence. */
    public static final class Request {
        private final Session session;
        private final long generation, startedAt, sequence;
        private Request(Session session, long generation, long startedAt, long sequence) {
            this.session = session;
            this.generation = generation;
            this.startedAt = startedAt;
            this.sequence = sequence;
        }
        public Session session() { return session; }
    }

    private final Clock clock;
    /**
     * revision starts at -1 so that a first policy with revision 0 passes; sequence is shared by
     * all requests and only grows, while generation changes on a session change or a denial.
     */
    private long generation, sequence, acceptedSequence, revision = -1, deadline, acceptedStartedAt;
    private Session session;
    private AccessPolicy policy;

    public AccountAccess(Clock clock) {
        if (clock == null) throw new IllegalArgumentException("clock_required");
        this.clock = clock;
    }

    public synchronized boolean session(Session next) {
        // Returns false when nothing changed, including null to null; expiresAt is compared too,
        // so an extended expiry also counts as a new session and drops the policy.
        if (session == null ? next == null : session.same(next)) return false;
        // Любая смена identity делает принадлежащие старой сессии запросы и политику неактуальными.
        session = next; generation++; policy = null; deadline = 0; revision = -1; acceptedSequence = 0;
        return true;
    }

    public synchronized Request request() {
        if (session == null || clock.millis() >= session.expiresAt) return null;
        // startedAt is taken before the fetch, so validity is later counted from the start of the
        // request and not from when the answer arrives.
        return new Request(session, generation, clock.millis(), ++sequence);
    }

    public synchronized boolean accept(Request request, AccessPolicy next) {
        // An equal revision and an equal sequence are still accepted; an older revision, an older
        // request, a foreign identity or a stale generation is refused without touching any state.
        if (!current(request) || next == null || !request.session.appId.equals(next.appId) ||
            !request.session.userId.equals(next.userId) || next.revision < revision ||
            request.sequence < acceptedSequence) return false;
        // For example, startedAt 1,000, validFor 60,000 and a session expiry of 40,000 give an end
        // of 40,000; any network delay is charged against the policy.
        long end = Math.min(request.session.expiresAt, saturatedAdd(request.startedAt, next.validForMillis));
        // An answer that has already run out clears the current policy rather than being ignored.
        if (end <= clock.millis()) { fail(request); return false; }
        policy = next; revision = next.revision; deadline = end;
        acceptedStartedAt = request.startedAt; acceptedSequence = request.sequence;
        return true;
    }

    /** Неуспешный refresh сбрасывает политику текущей сессии. */
    public synchronized void fail(Request request) {
        if (!current(request) || request.sequence < acceptedSequence) return;
        policy = null; deadline = 0;
    }

    // Для protocol 2 и выше временная недоступность не сбрасывает политику:
    // её ограничивают общий deadline и TTL отдельных capability.
    public synchronized void unavailable(Request request) {
        if (policy == null || policy.protocol < 2) fail(request);
    }

    public synchronized boolean deny(Request request) {
        if (!current(request) || request.sequence < acceptedSequence) return false;
        // Recording the sequence stops older pending answers, and bumping the generation makes
        // every outstanding request non-current, including newer ones.
        policy = null; deadline = 0; acceptedSequence = request.sequence; generation++;
        return true;
    }

    private boolean current(Request request) {
        return request != null && request.generation == generation && session != null &&
               session.same(request.session) && clock.millis() < session.expiresAt;
    }

    // Значение доступно только до общего deadline, конца сессии и TTL своей capability.
    private Object value(String key) {
        if (!AccessPolicy.identifier(key) || session == null || policy == null ||
            clock.millis() >= Math.min(deadline, session.expiresAt)) return null;
        Long capabilityTtl = policy.capabilityValidForMillis.get(key);
        // For example, acceptedStartedAt 10,000 with a TTL of 5,000 hides the key from 15,000 on,
        // even if the overall deadline is later.
        if (capabilityTtl != null && clock.millis() >= saturatedAdd(acceptedStartedAt, capabilityTtl))
            return null;
        return policy.values.get(key);
    }

    public synchronized boolean allowed(String key) {
        return Boolean.TRUE.equals(value(key));
    }

    public synchronized long limit(String key, long fallback, long min, long max) {
        if (min < 0 || max < min || fallback < min || fallback > max) {
            throw new IllegalArgumentException("invalid_limit");
        }
        Object value = value(key);
        // A value of the wrong type or outside min..max falls back silently, as does a hidden or
        // absent key.
        return value instanceof Long && (Long)value >= min && (Long)value <= max ?
               (Long)value : fallback;
    }

    public synchronized String mode(String key, String fallback, Set<String> supported) {
        if (supported == null || !supported.contains(fallback)) {
            throw new IllegalArgumentException("invalid_mode");
        }
        Object value = value(key);
        return value instanceof String && supported.contains(value) ? (String)value : fallback;
    }

    public synchronized long validUntil() {
        // Zero means there is no policy; a held policy can report a deadline that has already
        // passed.
        return policy == null ? 0 : deadline;
    }

    /** Ближайший момент, в который меняется выдача public-read API из-за deadline или TTL capability. */
    public synchronized long nextChangeAt() {
        long now = clock.millis();
        long result = validUntil();
        // Only ends still in the future count, so an expired capability does not pin the result;
        // with no policy the result stays 0.
        if (policy != null) for (long ttl : policy.capabilityValidForMillis.values()) {
            long end = saturatedAdd(acceptedStartedAt, ttl);
            if (end > now) result = Math.min(result, end);
        }
        return result;
    }

    private static long saturatedAdd(long value, long amount) {
        // Clamps at Long.MAX_VALUE instead of overflowing, which matters for protocol 3
        // validities; amounts here are never negative, because policy validation rejects negative
        // ones.
        return value <= Long.MAX_VALUE - amount ? value + amount : Long.MAX_VALUE;
    }
}
