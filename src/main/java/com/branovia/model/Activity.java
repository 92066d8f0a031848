/*
 * JPA entity for the activity table: who created a request, its optional ticket id, when it was
 * created, and the agent tasks it produced. The tasks list is the inverse side of
 * AgentTask.activity, so adding to it alone stores nothing. The link is written only through each
 * task's setActivity. Tasks are read back ordered by id.
 */
package com.branovia.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * What a user asked for in one go (optionally under a ticket id): one agent task per command.
 */
@Entity
@Table(name = "activity")
public class Activity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "createuser_id")
    private AppUser createUser;

    /**
     * Optional free text; nothing here checks or requires it.
     */
    private String ticketId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    /**
     * mappedBy makes AgentTask the owner of the activity_id column, and with no cascade each task
     * must be persisted on its own.
     */
    @OneToMany(mappedBy = "activity")
    @OrderBy("id")
    private List<AgentTask> tasks = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public AppUser getCreateUser() {
        return createUser;
    }

    public void setCreateUser(AppUser createUser) {
        this.createUser = createUser;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public List<AgentTask> getTasks() {
        return tasks;
    }

    @Override
    public String toString() {
        // Uses only the id, so it prints "Activity null" before the row is persisted and never
        // loads the lazy user or tasks.
        return "Activity " + id;
    }
}
