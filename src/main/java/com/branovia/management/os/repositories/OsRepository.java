package com.branovia.management.os.repositories;

import com.branovia.management.os.entities.Os;
import com.branovia.os.OsName;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OsRepository extends JpaRepository<Os, Long> {

    Os findByName(OsName name);
}
