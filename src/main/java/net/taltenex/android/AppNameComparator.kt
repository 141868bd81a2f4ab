/*
 * Orders AppInfo entries by appName in natural ascending order through compareValues.
 */
package net.taltenex.android

class AppNameComparator : Comparator<MainActivity.AppInfo> {
    override fun compare(a: MainActivity.AppInfo, b: MainActivity.AppInfo): Int {
        return compareValues(a.appName, b.appName)
    }
}
