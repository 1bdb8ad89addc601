/*
 * Predicate on a group member row; Serializable, so lambdas can travel as extras.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import com.evaserver.chat.http.logic.dto.GroupMemberEntity;

import java.io.Serializable;

public interface TargetSourceFilter4GroupMember extends Serializable {
    boolean allow(GroupMemberEntity member);
}
