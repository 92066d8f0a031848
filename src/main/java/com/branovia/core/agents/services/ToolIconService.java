package com.branovia.core.agents.services;

import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.repositories.VaiRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The icons of the tools: the icon of the tool's latest package that has one, else a blank
 * placeholder (also for tools that are not in the catalogue, such as native agents).
 */
@Service
public class ToolIconService {

    @Autowired
    private VaiRepository vaiRepository;

    /**
     * The PNG icon of the tool of this name.
     */
    @Transactional(readOnly = true)
    public byte[] read(String name) {
        // Newest first: an older package's icon is used only when every newer one has none or an
        // empty one. Unknown names give an empty list and so the placeholder.
        for (Vai vai : vaiRepository.findByToolNameOrderByIdDesc(name)) {
            if (vai.getIcon() != null && vai.getIcon().length > 0) {
                return vai.getIcon();
            }
        }
        return IconPlaceholder.get();
    }
}
