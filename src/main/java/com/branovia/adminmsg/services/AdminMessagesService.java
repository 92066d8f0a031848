/*
 * Finds the administrators' message in force at the current time. It reads the clock through
 * TimeService and queries stored AdminMessage rows through the entity manager in a read-only
 * transaction.
 */
package com.branovia.adminmsg.services;

import com.branovia.adminmsg.entities.AdminMessage;
import com.branovia.core.time.services.TimeService;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AdminMessagesService {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private TimeService timeService;

    /**
     * The message in force now, the latest started one when several are; null when there is none.
     */
    @Transactional(readOnly = true)
    public AdminMessage getCurrentMessage() {
        Date now = new Date(timeService.readCurrentTimeMs());
        // Start is inclusive and end exclusive: a message ending at 10:00 is gone at 10:00. When
        // start dates are equal the higher id comes first, and setMaxResults(1) fetches only that
        // first row.
        List<AdminMessage> messages = entityManager.createQuery(
                "select m from AdminMessage m where m.startDate <= :now and (m.endDate is null or m.endDate > :now)"
                        + " order by m.startDate desc, m.id desc", AdminMessage.class)
                .setParameter("now", now)
                .setMaxResults(1)
                .getResultList();
        return messages.isEmpty() ? null : messages.get(0);
    }
}
