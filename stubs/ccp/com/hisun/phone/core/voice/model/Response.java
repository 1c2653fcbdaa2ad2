// Stand-in for the Cloopen CCP SDK's response base (the app's group models extend it).
package com.hisun.phone.core.voice.model;

import java.io.Serializable;

public class Response implements Serializable {

    private static final long serialVersionUID = 1L;
}
