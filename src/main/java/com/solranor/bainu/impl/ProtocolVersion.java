/*
 * Supplies a fixed protocol version, 1, written into outgoing request extras.
 */
package com.solranor.bainu.impl;

public class ProtocolVersion {

    private static int version = 1;

    public static int getVersion() {
        return version;
    }

}
