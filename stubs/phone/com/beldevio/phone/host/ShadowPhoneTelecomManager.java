/*
 * The phone's Telecom as Robolectric plays it, with what Robolectric leaves out: a registered
 * self-managed account may take incoming calls.
 */
package com.beldevio.phone.host;

import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

@Implements(TelecomManager.class)
public class ShadowPhoneTelecomManager extends ShadowTelecomManager {
    @Implementation
    protected boolean isIncomingCallPermitted(PhoneAccountHandle handle) {
        return getPhoneAccount(handle) != null;
    }
}
