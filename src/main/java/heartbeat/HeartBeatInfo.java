package heartbeat;

/** Checks whether heartbeats are due and records them. */
public interface HeartBeatInfo {

    /** Used to determine outcome of heartbeat update. */
    enum HeartBeatResult {
        /**
         * Codes are fixed: COMBINED (3) is SDK (1) OR GLOBAL (2), so bit 0 reports the SDK
         * heartbeat and bit 1 the global one.
         */
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        //code associated with the result
        private final int code;

        HeartBeatResult(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * Checks whether the heartbeat for the given key and the global heartbeat are due,
     * recording each one that is.
     *
     * @param key the key the heartbeat is recorded under.
     * @return A {@link HeartBeatResult} that reports which heartbeats are due.
     */
    public HeartBeatResult checkAndUpdate(String key);
}
