// Stand-in for the Bukkit API, which no registry here serves: only the members this project calls.
// Adventure only checks that the class exists and looks up constants by name; none are needed.
package org.bukkit;

public enum Material {
}
