/*
 * Carries either a value or a typed error with a retry delay, plus a Page wrapper for
 * cursor-paginated lists.
 */
package com.talnotia.skazka.source;

import java.util.List;
import java.util.Objects;

public final class SourceResult<T> {
    public enum Error { UNSUPPORTED, AUTH_REQUIRED, AUTH_EXPIRED, RATE_LIMITED, UNAVAILABLE, NOT_FOUND, STRUCTURE_CHANGED, INVALID_RESPONSE, CANCELLED }
    public final T value; public final Error error; public final long retryAfterSeconds;
    /**
     * The delay must be 0 to 86400 seconds, and success always stores 0.
     */
    private SourceResult(T value,Error error,long retry){if(retry<0||retry>86_400) throw new IllegalArgumentException("Invalid retry delay"); this.value=value; this.error=error; retryAfterSeconds=retry;}
    /**
     * Exactly one of value and error is non-null, and successful reports which one.
     */
    public static <T> SourceResult<T> success(T value){return new SourceResult<>(Objects.requireNonNull(value),null,0);} public static <T> SourceResult<T> failure(Error error,long retry){return new SourceResult<>(null,Objects.requireNonNull(error),retry);} public boolean successful(){return error==null;}

    public static final class Page<T> {
        public enum Coverage { PARTIAL, COMPLETE }
        public final List<T> items; public final Coverage coverage; public final String nextCursor;
        /**
         * An empty nextCursor means there is no further page, and COMPLETE coverage requires it;
         * the cursor is capped at 2048 chars with no control characters, and items are capped at
         * 1000.
         */
        public Page(List<T> items,String nextCursor,Coverage coverage){if(items==null||items.size()>1000||nextCursor==null||nextCursor.length()>2048||nextCursor.codePoints().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Invalid page"); this.coverage=Objects.requireNonNull(coverage); if(coverage==Coverage.COMPLETE&&!nextCursor.isEmpty()) throw new IllegalArgumentException("Complete enumeration cannot have a next page"); this.items=List.copyOf(items); this.nextCursor=nextCursor;}
    }
}
