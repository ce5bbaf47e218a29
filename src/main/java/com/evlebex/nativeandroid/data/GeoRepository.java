package com.evlebex.nativeandroid.data;

import android.content.Context;

import com.evlebex.nativeandroid.domain.GeoRules;

import java.util.function.IntConsumer;

// SKELETON: being written (issue 4).
public final class GeoRepository {
    public static final class Receipt {
        public int domains() { return 0; }
        public int prefixes() { return 0; }
        public String preparedAt() { return ""; }
    }
    public GeoRepository(Context context) { }
    public Receipt reusable() throws Exception { return null; }
    public Receipt prepare(ControlAPI api, boolean force, IntConsumer progress) throws Exception { throw new UnsupportedOperationException(); }
    public GeoRules loadCurrent() throws Exception { throw new UnsupportedOperationException(); }
}
