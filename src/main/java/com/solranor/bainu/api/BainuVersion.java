package com.solranor.bainu.api;

/**
 * Version code sent to Bainu with each request.
 */
class BainuVersion {
    static int getVersionCode(){
        return 1;
    }

}
