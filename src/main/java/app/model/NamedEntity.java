/*
 * Gives an entity a name, used as its string form unless the name is null.
 */
package app.model;

public class NamedEntity extends BaseEntity {
    public String name;

    public NamedEntity(int id, String name) {
        super(id);
        this.name = name;
    }

    @Override
    public String toString() {
        if (name != null)
            return name;
        return super.toString();
    }
}
