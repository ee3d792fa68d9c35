/*
 * Wraps the KeyGenParameterSpec.Builder constructor, taking the key alias and a bitmask of key
 * purposes.
 */
package ru.dalvalio.android4.base.dialogs;

import android.security.keystore.KeyGenParameterSpec;

public final class KeyParamSpecs {
    public KeyParamSpecs() {
    }
    public static KeyGenParameterSpec.Builder builder(String p, int v) {
        return new KeyGenParameterSpec.Builder(p, v);
    }
}
