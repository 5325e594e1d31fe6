/*
 * Lists the object kinds that IEPPSObject implementations return from type() and as the values in
 * the map that apply returns.
 */
package ru.solnovex.epps.toolbox;

public enum EPPSObjectType {

    UNDEFINED,

    INTERNAL,

    ENVELOPE,

    ALARM,

    FAULT,

    CONTRACT,

    OBJECT,

    DEVICE,

    GROUP,

    USER,

    SECTION,

    FISCAL,

    CONDITION,

    COMMAND,

    HISTORY,

    RESPONSIBLE,

    ROLE,

    OBJECTTYPE,

    CUSTOMER,

    EXECUTOR,

    BILLING,

    IMAGE,

    PLAN

}
