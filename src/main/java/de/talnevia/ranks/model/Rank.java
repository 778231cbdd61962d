/*
 * Holds one rank's id, display markup, prefix, suffix, weight, permissions and inherits list.
 */
package de.talnevia.ranks.model;

import java.util.List;

public record Rank(
        String id,
        String displayName,
        String prefix,
        String suffix,
        int weight,
        List<String> permissions,
        List<String> inherits
) {
}
