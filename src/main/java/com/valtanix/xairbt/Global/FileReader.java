/*
 * Reads a text file line by line into one string with the line breaks dropped, so "a\nb" yields
 * "ab". On IOException it prints the stack trace and returns whatever was read before the failure.
 */
package com.valtanix.xairbt.Global;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

public class FileReader {

    private Context context;

    public FileReader(Context context) { this.context = context; }

    public String readFromFile(File file) {

        StringBuilder returnString = new StringBuilder();
        // The fully qualified name is needed because this class's own name hides
        // java.io.FileReader.
        try (BufferedReader br = new BufferedReader(new java.io.FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                returnString.append(line);

            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return returnString.toString();
    }
}
