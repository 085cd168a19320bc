// Stand-in for the Bukkit API, not the real one: a place in a world; the stand-in has no world.
package org.bukkit;

public class Location {
}
