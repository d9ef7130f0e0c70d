/*
 * Adapts a Kotlin function to the PritelioPassphraseResolver interface: resolve looks up a
 * passphrase by its id through the stored provider and passes the result to the callback on the
 * calling thread.
 */
package com.simple.ncw.plugin;

import com.pritelio.sdk.recover.PritelioPassphraseResolver;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class PassphraseResolver implements PritelioPassphraseResolver {


    public final Function1<? super String, String> passphraseProvider;

    public PassphraseResolver(@NotNull Function1<? super String, String> passphraseProvider) {
        this.passphraseProvider = passphraseProvider;
    }

    @Override
    public void resolve(@NotNull final String passphraseId, @NotNull Function1<? super String, Unit> callback) {
        String res = passphraseProvider.invoke(passphraseId);
        // A null from the provider becomes an empty string, so the callback always receives a
        // non-null String.
        if (res == null) res = "";
        callback.invoke(res);
    }
}
