package com.elnovio.osgi.tool.example;

/**
 * The example tool: adds up its arguments.
 */
public class SumTool {

    public long sum(String[] args) {
        long sum = 0;
        for (String arg : args) {
            sum += Long.parseLong(arg);
        }
        return sum;
    }
}
