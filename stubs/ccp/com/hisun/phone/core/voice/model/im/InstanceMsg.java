// Stand-in for the Cloopen CCP SDK's instant message base (text and attachment messages extend it).
package com.hisun.phone.core.voice.model.im;

import java.io.Serializable;

public abstract class InstanceMsg implements Serializable {

    private static final long serialVersionUID = 1L;
}
