/*
 * Predicate on a recent-chat record; Serializable, so lambdas can travel as extras.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import java.io.Serializable;

import alarm.AlarmRecord;

public interface TargetSourceFilter4LatestChatting extends Serializable {
    boolean allow(AlarmRecord alarmRecord);
}
