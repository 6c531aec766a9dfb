/*
 * Measures milliseconds elapsed since construction and reports them through toString.
 */
package com.fenvera.app.compassk.geodata;

public class lapTime {
    protected long start = System.currentTimeMillis();
    public lapTime()
    {
    }
    public String toString() {
        return "Lap Time : " + (System.currentTimeMillis() - start );
    }
}
