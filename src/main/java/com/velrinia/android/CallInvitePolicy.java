/*
 * The ringing window of a call invite: an invite rings for RING_MS after the call's started_at
 * (ISO-8601). A start time that cannot be read gives 0, so such an invite is never fresh.
 */
package com.velrinia.android;

import java.time.OffsetDateTime;

final class CallInvitePolicy {
    static final long RING_MS = 45_000;

    private CallInvitePolicy() {}

    static long expiresAt(String startedAt) {
        try {
            return OffsetDateTime.parse(startedAt).toInstant().toEpochMilli() + RING_MS;
        } catch (Exception unreadable) {
            return 0;
        }
    }

    static boolean fresh(String startedAt, long nowMs) {
        return nowMs < expiresAt(startedAt);
    }
}
