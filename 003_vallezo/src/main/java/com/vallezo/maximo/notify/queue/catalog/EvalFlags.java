package com.vallezo.maximo.notify.queue.catalog;

/**
 * Plain enumeration of evaluation flags with no fields or methods, covering user-waiting,
 * deferred, scheduled, reconciliation, relationship and initialization cases.
 */
public enum EvalFlags {
    USER_WAITING,
    USER_WAITING_ASYNC,
    DEFERRED,
    SCHEDULED,
    MBOEVENT,
    PROFILE_ACTIVATION,
    RECONCILIATION_FULL,
    RECONCILIATION_PARTIAL,
    RELATIONSHIP_EVAL,
    INITIALIZATION
}
