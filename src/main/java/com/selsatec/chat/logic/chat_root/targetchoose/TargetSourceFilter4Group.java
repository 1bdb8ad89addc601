/*
 * Predicate on a group row; Serializable, so lambdas can travel as extras.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import com.selsatec.chat.dto.GroupEntityExtend;

import java.io.Serializable;

public interface TargetSourceFilter4Group extends Serializable {
    boolean allow(GroupEntityExtend group);
}
