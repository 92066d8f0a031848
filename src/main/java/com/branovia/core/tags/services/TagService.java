package com.branovia.core.tags.services;

import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringTokenizer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, recolours and removes tags, and imports tag assignments from a CSV file.
 */
@Service
public class TagService {

    /**
     * Colour used whenever none is given: by create and updateColor when passed null, and for
     * every tag the import makes.
     */
    public static final TagColor TAG_COLOR_DEFAULT = TagColor.GRAY;

    /** The longest tag name the tag table holds. */
    static final int MAX_NAME_LENGTH = 255;

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private TimeService timeService;

    /**
     * A new tag. A blank or too long name fails with IllegalArgumentException, a name in use with
     * EntityExistsException.
     */
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_TAGS')")
    public Tag create(String name, TagColor color, TagSource source) {
        // The name is trimmed before the lookup and the store, so " prod " and "prod" are the same
        // tag.
        String tagName = validName(name);
        // readByName looks at every source, so a name may be used only once across all sources,
        // not once per source.
        if (readByName(tagName) != null) {
            throw new EntityExistsException("A tag named " + tagName + " exists");
        }
        return persist(tagName, color, source);
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_TAGS')")
    public Tag updateColor(Long id, TagColor color) {
        Tag tag = entityManager.find(Tag.class, id);
        if (tag == null) {
            throw new IllegalArgumentException("No tag with id " + id);
        }
        // A null colour resets the tag to the default; it does not leave the colour unchanged.
        tag.setColor(color == null ? TAG_COLOR_DEFAULT : color);
        // The tag is managed, so the new colour is written when the transaction commits.
        return tag;
    }

    /**
     * Removes the tag from its servers and deletes it. Without force, a tag some servers carry is
     * kept and the question whether to remove it anyway is returned; otherwise the result is null.
     */
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_TAGS')")
    public String delete(Tag tag, boolean force) {
        // Found by id when it has one, else by name. A tag that no longer exists is not an error:
        // null is returned and nothing changes.
        Tag stored = tag.getId() != null ? entityManager.find(Tag.class, tag.getId()) : readByName(tag.getName());
        if (stored == null) {
            return null;
        }
        List<EndpointServer> servers = entityManager
                .createQuery("select e from EndpointServer e join e.tags t where t = :tag", EndpointServer.class)
                .setParameter("tag", stored)
                .getResultList();
        // The question carries the tag name and the number of servers, e.g. two servers give 2.
        if (!servers.isEmpty() && !force) {
            return Messages.message("tags_remove_used_tag_confirm", stored.getName(), servers.size());
        }
        // Unlinked from every server before it is removed, so no server's tag set still holds the
        // deleted tag.
        for (EndpointServer server : servers) {
            server.getTags().remove(stored);
        }
        entityManager.remove(stored);
        return null;
    }

    /**
     * The tags of this source with these names; fails with IllegalArgumentException naming the
     * ones that do not exist.
     */
    @Transactional(readOnly = true)
    public Set<Tag> readByNamesAndVerifyExistence(TagSource source, String[] names) {
        // Insertion-ordered, so the tags keep the order the query returned them in.
        Set<Tag> tags = new LinkedHashSet<>();
        if (names == null || names.length == 0) {
            return tags;
        }
        tags.addAll(entityManager
                .createQuery("select t from Tag t where t.source = :source and t.name in :names", Tag.class)
                .setParameter("source", source)
                .setParameter("names", Arrays.asList(names))
                .getResultList());
        // Only tags of the given source count as found; a name that exists only under another
        // source is reported as not found.
        List<String> missing = new ArrayList<>(Arrays.asList(names));
        for (Tag tag : tags) {
            missing.remove(tag.getName());
        }
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException(Messages.message("tags_not_found", String.join(", ", missing)));
        }
        return tags;
    }

    /**
     * Reads lines of CSV, each a server followed by the tags to put on it, e.g. "web01,prod,eu".
     * The server is named by its name, host name, DNS name or address (every server so named gets
     * the tags). Tags that do not exist yet are made. Nothing is changed when a line names no
     * known server or a tag name is unusable: IllegalArgumentException tells which. Returns the
     * servers that were tagged.
     */
    @Transactional(rollbackFor = Exception.class)
    @PreAuthorize("hasAuthority('MANAGE_TAGS') and hasAuthority('ASSIGN_TAGS')")
    public List<EndpointServer> importTags(Reader csv) throws IOException {
        // Insertion-ordered, so the returned servers keep the order in which the file first named
        // them.
        Map<EndpointServer, Set<String>> assignments = new LinkedHashMap<>();
        List<String> unknownServers = new ArrayList<>();
        // The caller's reader is only wrapped here; closing it is left to the caller.
        BufferedReader reader = new BufferedReader(csv);
        String line;
        while ((line = reader.readLine()) != null) {
            if (StringUtils.isBlank(line)) {
                continue;
            }
            List<String> cells = new ArrayList<>();
            // A CSV tokenizer, so a quoted cell with commas is one tag name. Blank cells are
            // dropped and the rest trimmed, so a line of only commas is skipped.
            for (String cell : StringTokenizer.getCSVInstance(line).getTokenList()) {
                if (StringUtils.isNotBlank(cell)) {
                    cells.add(cell.trim());
                }
            }
            if (cells.isEmpty()) {
                continue;
            }
            List<EndpointServer> servers = readServersNamed(cells.get(0));
            if (servers.isEmpty()) {
                // Unknown servers are collected and reading goes on, so one error names all of
                // them at once.
                unknownServers.add(cells.get(0));
                continue;
            }
            for (EndpointServer server : servers) {
                // A server line with no tag cells still gets an entry, so that server is returned
                // as tagged with nothing added.
                Set<String> tagNames = assignments.computeIfAbsent(server, k -> new LinkedHashSet<>());
                for (String tagName : cells.subList(1, cells.size())) {
                    // A bad tag name throws here, before any tag is made or any server changed.
                    tagNames.add(validName(tagName));
                }
            }
        }
        // Checked only after the whole file is read and before the first write, so an unknown
        // server leaves everything as it was.
        if (!unknownServers.isEmpty()) {
            throw new IllegalArgumentException(Messages.message("tags_import_unknown_servers", String.join(", ", unknownServers)));
        }
        // Each name is read or made only once per import, even if many lines use it.
        Map<String, Tag> tagsByName = new LinkedHashMap<>();
        for (Map.Entry<EndpointServer, Set<String>> assignment : assignments.entrySet()) {
            for (String tagName : assignment.getValue()) {
                Tag tag = tagsByName.computeIfAbsent(tagName, name -> {
                    Tag existing = readByName(name);
                    // An existing tag of any source is reused. Only a name that exists nowhere
                    // makes a new tag, with source BRANOVIA and the default colour.
                    return existing != null ? existing : persist(name, TAG_COLOR_DEFAULT, TagSource.BRANOVIA);
                });
                assignment.getKey().getTags().add(tag);
            }
        }
        return new ArrayList<>(assignments.keySet());
    }

    private List<EndpointServer> readServersNamed(String name) {
        // Names are compared in lower case under Locale.ROOT, so the result does not depend on the
        // default locale. An address must match exactly. The left join keeps servers without
        // addresses, and distinct drops the repeat rows it makes for servers with several.
        return entityManager.createQuery("select distinct e from EndpointServer e left join e.ips ip"
                + " where lower(e.name) = :name or lower(e.hostName) = :name or lower(e.dnsName) = :name or ip = :address",
                EndpointServer.class)
                .setParameter("name", name.toLowerCase(Locale.ROOT))
                .setParameter("address", name)
                .getResultList();
    }

    private Tag persist(String name, TagColor color, TagSource source) {
        Tag tag = new Tag();
        tag.setName(name);
        tag.setColor(color == null ? TAG_COLOR_DEFAULT : color);
        tag.setSource(source);
        // The creation time is read from TimeService rather than the system clock directly.
        tag.setCreationDate(new Date(timeService.readCurrentTimeMs()));
        entityManager.persist(tag);
        return tag;
    }

    private static String validName(String name) {
        // Null, empty and whitespace-only names are all refused.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException(Messages.message("tags_name_empty"));
        }
        String tagName = name.trim();
        // Length is measured after trimming: 255 characters pass and 256 fail, and surrounding
        // spaces do not count.
        if (tagName.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException(Messages.message("tags_name_too_long", MAX_NAME_LENGTH));
        }
        return tagName;
    }

    private Tag readByName(String name) {
        // No source filter and exact equality. When several sources share a name, the first row
        // the database returns is used, in no set order.
        List<Tag> tags = entityManager.createQuery("select t from Tag t where t.name = :name", Tag.class)
                .setParameter("name", name)
                .getResultList();
        return tags.isEmpty() ? null : tags.get(0);
    }
}
