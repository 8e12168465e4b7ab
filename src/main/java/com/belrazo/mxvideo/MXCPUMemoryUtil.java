package com.belrazo.mxvideo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * CPU figures that the capture and render paths use to pick their frame rates.
 */
public class MXCPUMemoryUtil {

    private static final Pattern CPU_DIR = Pattern.compile("cpu[0-9]+");

    /**
     * The number of cores that the kernel lists, at least 1.
     */
    public static int getNumCores() {
        File[] cpus = new File("/sys/devices/system/cpu/").listFiles(
                file -> CPU_DIR.matcher(file.getName()).matches());
        if (cpus == null || cpus.length == 0) {
            return Math.max(1, Runtime.getRuntime().availableProcessors());
        }
        return cpus.length;
    }

    /**
     * The highest frequency of the first core in kHz, or 0 when the kernel does not tell.
     */
    public static long getCpuFrequence() {
        try (BufferedReader reader = new BufferedReader(
                new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            String line = reader.readLine();
            return line == null ? 0 : Long.parseLong(line.trim());
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }
}
