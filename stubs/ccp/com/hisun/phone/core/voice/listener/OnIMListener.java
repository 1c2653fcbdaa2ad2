// Stand-in for the Cloopen CCP SDK's OnIMListener: instant message callbacks.
package com.hisun.phone.core.voice.listener;

import com.hisun.phone.core.voice.model.CloopenReason;
import com.hisun.phone.core.voice.model.im.InstanceMsg;

public interface OnIMListener {

    void onSendInstanceMessage(CloopenReason reason, InstanceMsg data);

    void onDownloadAttached(CloopenReason reason, String fileName);

    void onReceiveInstanceMessage(InstanceMsg msg);

    void onConfirmIntanceMessage(CloopenReason reason);
}
