/*
 * Stand-in for the host's psdi.mbo.MboConstants: flag values. Field/record flags (READONLY, REQUIRED),
 * set flags (DISCARDABLE) and access modifiers passed to setValue/add/delete/save (NOVALIDATION,
 * NOACCESSCHECK, NOACTION), with the numbers the add-on's code passes raw (7, 128, 39, 1, 2, 3, 8, 11).
 */
package psdi.mbo;

public interface MboConstants {
    long NOVALIDATION = 1L;
    long NOACCESSCHECK = 2L;
    long NOVALIDATION_AND_NOACCESSCHECK = 3L;
    long READONLY = 7L;
    long NOACTION = 8L;
    long DISCARDABLE = 39L;
    long REQUIRED = 128L;
}
