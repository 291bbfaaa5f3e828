/*
 * Substitutes strings character by character through fixed alphabet tables. The constructor pairs
 * the source alphabet by position with two target alphabets into forward and reverse maps. Coding
 * always uses the DK pair, and decoding uses the DK reverse map only when the first character is
 * uppercase.
 */
package com.garveza.utils;

import android.util.Log;

import java.util.HashMap;

/**
 * This class help us to encode and decode string
 */

public class Encoder {
    /**
     * All three alphabets hold 65 characters and must stay equal in length and free of repeats,
     * since they are paired by index and a repeat would overwrite a reverse-map entry.
     */
    String sourceAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-=";
    String targetAlphabet = "!@#$%^&*()+-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ\uff1f";
    String  targetAlphabetDK = "ASDFGHJKLQWERTYUIOPZXCVBNMasdfghjklqwertyuiopzxcvbnm+-)(*&^%$#@!\uff1f";


    HashMap<String, String> codingMap = new HashMap<>();
    HashMap<String, String> decodingMap = new HashMap<>();

    HashMap<String, String> codingMapDK = new HashMap<>();
    HashMap<String, String> decodingMapDK = new HashMap<>();

    public Encoder() {
        for (int i = 0; i < targetAlphabet.length(); i++) {
            codingMap.put(sourceAlphabet.substring(i, i+1), targetAlphabet.substring(i, i+1));
            decodingMap.put(targetAlphabet.substring(i, i+1), sourceAlphabet.substring(i, i+1));

            codingMapDK.put(sourceAlphabet.substring(i, i+1), targetAlphabetDK.substring(i, i+1));
            decodingMapDK.put(targetAlphabetDK.substring(i, i+1), sourceAlphabet.substring(i, i+1));

            Log.d("asd", targetAlphabet.substring(i, i+1));
        }
    }

    public String coding(String codForCoding)
    {
        String codString = "";
        for (int i = 0; i < codForCoding.length(); i++)
        {
            // An unmapped character yields null, which concatenation appends as "null"; for
            // example "AB" codes to "AS".
            codString +=  codingMapDK.get(codForCoding.substring(i, i+1));
        }
        return codString;
    }
    public String decoding(String codForDecoding)
    {
        String decodingString = "";
        // An empty input throws here from charAt(0).
        if(Character.isUpperCase(codForDecoding.charAt(0))) {
            for (int i = 0; i < codForDecoding.length(); i++) {
                decodingString += decodingMapDK.get(codForDecoding.substring(i, i + 1));
            }
            return decodingString;
        }else {

            for (int i = 0; i < codForDecoding.length(); i++) {
                decodingString += decodingMap.get(codForDecoding.substring(i, i + 1));
            }
            return decodingString;
        }
    }
}
