package com.valtetro.swpc.wimdmservice.api;

/**
 * The monitor of a manager's request: the caller holds it from the request's send until the
 * service's reply to that request, or until REPLY_TIMEOUT has passed; the reply handler takes it to
 * store the reply and record its code.
 */
final class ReplyLock {

    /** How long a caller waits for the reply to its request, in milliseconds. */
    static final long REPLY_TIMEOUT = 10000;

    private int mReply;

    /**
     * Records the code of a message from the service and wakes the caller. Called holding this
     * lock.
     */
    void reply(int what) {
        mReply = what;
        notifyAll();
    }

    /**
     * Waits until the reply with the code given has been recorded, or REPLY_TIMEOUT has passed;
     * other messages, such as a registration's acknowledgement, do not end the wait. Called holding
     * this lock, right after the request is sent, so no reply to it can have been recorded yet.
     */
    void await(int what) throws InterruptedException {
        // Cleared so that a code recorded for an earlier request cannot end this wait. A code of 0
        // ends the wait at once, since 0 is the cleared value.
        mReply = 0;
        long end = System.currentTimeMillis() + REPLY_TIMEOUT;
        // The time left is worked out again after each wake, so other messages and spurious
        // wakeups never stretch the wait past REPLY_TIMEOUT in all.
        for (long left = REPLY_TIMEOUT; mReply != what && left > 0; left = end - System.currentTimeMillis()) {
            // The loop stops before left reaches 0, because wait(0) would wait with no limit.
            wait(left);
        }
    }
}
