/*
 * Maps a building to the building table with its name and the set of classrooms inside it. The
 * building shows itself in tables by name.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Filter;

/**
 * Stores a building's name and the classrooms it contains.
 */
@Entity
@Table(name = "building")
public final class Building extends Data {
    
    private String name;
    /**
     * Starts as an empty set, so rooms can be added before the building is first saved.
     */
    private Set<Classroom> rooms = new HashSet<>();

    public Building() {}

    public Building(String name) {
        setName(name);
    }

    @Column(name = "name")
    @ColumnRenderingHints(columnIndex = 1)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Classroom's building property owns the link, so a room needs its building set to be stored.
     * With cascade ALL and orphan removal, saves and deletes of the building carry over to its
     * rooms, and a room removed from the set is deleted. Rooms load eagerly with the building.
     */
    @OneToMany(targetEntity = Classroom.class, mappedBy = "building", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @Filter(name = "state", condition = ":state = inactive")
    public Set<Classroom> getRooms() {
        return rooms;
    }

    public void setRooms(Set<Classroom> rooms) {
        this.rooms = rooms;
    }

    @Override
    public String toTableString() {
        return getName();
    }
    
}
