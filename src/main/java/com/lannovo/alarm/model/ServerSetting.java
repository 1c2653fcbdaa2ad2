/*
 * Unannotated server settings: an alarm duration and separate experience rings for male and female
 * users.
 */
package com.lannovo.alarm.model;

import java.io.Serializable;

public class ServerSetting implements Serializable{

    private static final long serialVersionUID = 4969457770152340086L;
    
    public int alarmDuration;
    
    public Ring experienceSubjectForMale;
    
    public Ring experienceSubjectForFemale;
}
