// Stand-in for Crashlytics, which no registry here serves: a kit handed to Fabric.with that reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
