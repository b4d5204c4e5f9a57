// Stand-in for Google Mobile Ads' AdValue, the value of one paid event.
package com.google.android.gms.ads;

public final class AdValue {
    private final int precisionType;
    private final String currencyCode;
    private final long valueMicros;

    AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    /** The placeholder ads earn nothing: 0 USD, precision unknown (0). */
    public static AdValue placeholder() {
        return new AdValue(0, "USD", 0L);
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getPrecisionType() {
        return precisionType;
    }
}
