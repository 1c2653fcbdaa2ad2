/*
 * Holder for two lists of UserPhoto without JSON annotations: a photo list and an all-photos list.
 */
package com.lannovo.alarm.model;

import java.io.Serializable;
import java.util.List;

public class MePhoto implements Serializable {

    private static final long serialVersionUID = -2121730785035342763L;

    public List<UserPhoto> mPhotoList;
    
    public List<UserPhoto> mAllList;

}
