package pt.bratevex.dif.model.utils;

/**
 * Base for bean attributes that expose their relations as dotted paths.
 */
public abstract class AbstractBeanRelationsAttributes extends AbstractBeanAttributes {


	/**
	 * Class that represents the interface to relations, building the dotted
	 * path of each relation from the current path.
	 * 
	 */
	public abstract class AbstractRelations {

		private String currentPath = null;

		public AbstractRelations(String currentPath) {
			this.currentPath = currentPath;
		}

		protected String buildPath(String newRelation) {
			// At the root the path is null, so the relation name stands alone. For example, "a"
			// followed by "b" gives "a.b".
			return this.currentPath == null ? newRelation : this.currentPath + "." + newRelation;
		}

		public String path() {
			return this.currentPath;
		}

		@Override
		public String toString() {
			return this.path();
		}
	}
}
