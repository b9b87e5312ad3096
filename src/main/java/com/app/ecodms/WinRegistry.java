package com.app.ecodms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class WinRegistry {

    /**
     * Reads a string value under HKEY_LOCAL_MACHINE through Windows' own "reg query". Throws an
     * IOException when the key or the value is absent.
     */
    public String readHKLM(String key, String valueName) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("reg", "query", "HKLM\\" + key, "/v", valueName);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String value = null;
        String s;
        // The value's line reads "    InstallPath    REG_SZ    C:\Program Files\Printer": name,
        // type and data, each pair split by four spaces.
        while ((s = reader.readLine()) != null) {
            String[] parts = s.trim().split(" {4}", 3);
            if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName)) {
                value = parts[2];
            }
        }
        p.waitFor();
        if (value == null) {
            throw new IOException("No value " + valueName + " in HKLM\\" + key);
        }
        return value;
    }

}
