// Stand-in for an analytics-measurement listener type that no registry serves (no members used).
package com.google.android.gms.measurement.internal;

public interface t7_2 {
}
