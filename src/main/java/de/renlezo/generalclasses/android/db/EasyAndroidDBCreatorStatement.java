/*
 * Parses one statement element into a trimmed name, its dependency names and its SQL texts, and
 * tells a caller whether it may run yet. A caller keeps the set of names already executed and asks
 * dependenciesOk before running getStatements. Dependency names are compared only as strings and
 * are never resolved to other statements here, so a misspelled name keeps its block from ever
 * running.
 */
package de.renlezo.generalclasses.android.db;

import de.renlezo.generalclasses.bl.EasyXML;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A named block of SQL statements that runs once the blocks it depends on have run. Its XML form:
 * <pre>
 * &lt;statement name="CREATE_B" dependsOn="CREATE_A, ..."&gt;
 *     &lt;sql&gt;CREATE TABLE B (...)&lt;/sql&gt;
 *     ...
 * &lt;/statement&gt;
 * </pre>
 * dependsOn is optional; each sql child holds one SQL statement.
 */
public class EasyAndroidDBCreatorStatement {

    private final String name;
    private final List<String> dependencies = new ArrayList<>();
    private final List<String> statements = new ArrayList<>();

    private EasyAndroidDBCreatorStatement(String name) {
        this.name = name;
    }

    public static EasyAndroidDBCreatorStatement createFromXMLNode(Node node) throws Exception {
        String name = EasyXML.getAttribute(node, "name");
        // Blank names are refused because other blocks refer to this one by name in their
        // dependsOn lists.
        if (name == null || name.trim().isEmpty()) {
            throw new Exception("A statement has no name");
        }
        EasyAndroidDBCreatorStatement result = new EasyAndroidDBCreatorStatement(name.trim());
        String dependsOn = EasyXML.getAttribute(node, "dependsOn");
        if (dependsOn != null) {
            // Each comma-separated part is trimmed and blank parts are dropped, so "A, ,B," yields
            // [A, B].
            for (String dependency : dependsOn.split(",")) {
                if (!dependency.trim().isEmpty()) {
                    result.dependencies.add(dependency.trim());
                }
            }
        }
        for (Node sql : EasyXML.getAllNodes(node, "sql")) {
            // Empty sql elements are skipped, so a block may end up with no SQL at all.
            String text = sql.getTextContent().trim();
            if (!text.isEmpty()) {
                result.statements.add(text);
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the internal list itself, so a caller's changes show up here.
     */
    public List<String> getStatements() {
        return statements;
    }

    /**
     * With no dependencies this is always true; a name repeated in dependsOn still needs to be
     * present only once.
     */
    public boolean dependenciesOk(Set<String> executedStatements) {
        return executedStatements.containsAll(dependencies);
    }

    @Override
    public String toString() {
        return name + " (depends on " + dependencies + ")";
    }
}
