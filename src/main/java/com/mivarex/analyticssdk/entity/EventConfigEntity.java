package com.mivarex.analyticssdk.entity;

/**
 * One row of the event config: the event's upload priority and whether it is recorded without the
 * user agreement.
 */
public class EventConfigEntity {
    public long event_id;
    public boolean ignore_agreement;
    public int priority;
}
