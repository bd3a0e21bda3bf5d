/*
 * Exposes a fixed build timestamp, stored as epoch milliseconds, as a Date.
 */
package it.syvelio.android.brc;

import java.util.Date;

public final class BuildInfo {
    public final static Date buildDate = new Date(1569506907745L);
}
