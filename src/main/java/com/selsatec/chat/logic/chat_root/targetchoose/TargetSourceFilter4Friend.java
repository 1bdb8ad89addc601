/*
 * Predicate on a friend row; Serializable, so lambdas can travel as extras.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import com.evaserver.chat.http.logic.dto.UserEntity;

import java.io.Serializable;

public interface TargetSourceFilter4Friend extends Serializable {
    boolean allow(UserEntity friend);
}
