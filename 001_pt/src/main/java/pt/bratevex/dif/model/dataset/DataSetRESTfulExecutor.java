/*
 * Exposes a data set through delete, get, getAll, insert and update calls that wrap the data set
 * work in a catch and return a RESTfullResponse holding either success with a record or list, or
 * the exception message with failure. An optional array of selected attribute names is joined once
 * into a comma list, which getAll, insert and update pass to the data set's query. When that list
 * holds a dotted name, insert and update read the saved record back through such a query. For a
 * Hibernate-backed set, update treats dotted keys as relations and loads the related object by its
 * key, inside a transaction it opens only when none was active.
 */
package pt.bratevex.dif.model.dataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.TypeMismatchException;

import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.dif.utils.logging.DIFLogger;

public class DataSetRESTfulExecutor {

	private IDataSet<? extends IBeanAttributes>	dataset;
	private boolean								isHibernateDataSet;
	private String[]							selectedAttributes;
	private String								selectedAttributesAsString;

	public DataSetRESTfulExecutor(IDataSet<? extends IBeanAttributes> dataset) {

		this.dataset = dataset;
		this.selectedAttributes = null;
		this.selectedAttributesAsString = null;
		// Fixed at construction, and update relies on it both to cast the data set and to decide
		// whether dotted keys are handled as relations.
		this.isHibernateDataSet = (dataset instanceof HibernateDataSet);

	}

	public RESTfullResponse delete(String idString) {

		try {

			this.dataset.delete(idString);
			return new RESTfullResponse(true, null);

		} catch (Exception e) {

			return new RESTfullResponse(e.getMessage(), false, null);

		}

	}

	public RESTfullResponse get(String idString) {

		try {

			IBeanAttributes record = this.dataset.get(idString);

			return new RESTfullResponse(true, record);

		} catch (Exception e) {

			return new RESTfullResponse(e.getMessage(), false, null);

		}

	}

	public RESTfullResponse getAll() {

		try {

			if (getSelectedAttributes() != null) {

				return new RESTfullResponse(true, this.dataset.query().addFields(this.selectedAttributesAsString).asList());

			} else {

				return new RESTfullResponse(true, this.dataset.query().asList());

			}

		} catch (Exception e) {

			return new RESTfullResponse(e.getMessage(), false, null);

		}

	}

	public String[] getSelectedAttributes() {

		return this.selectedAttributes;

	}

	public RESTfullResponse insert(Map<String, String> newRecordValues) {

		try {

			IBeanAttributes record;

			record = this.dataset.insert(null, newRecordValues);
			// With any dotted selected name, the bean returned by insert is replaced by a fresh
			// read by its ID value through a query carrying the selected fields; plain names keep
			// the bean as returned.
			if (this.selectedAttributesAsString != null && this.selectedAttributesAsString.contains(".")) {

				record = this.dataset.query().addFields(this.selectedAttributesAsString).equals(this.dataset.getIDFieldName(),
						record.getAttributeAsString(this.dataset.getIDFieldName())).singleValue();

			}

			return new RESTfullResponse(true, record);

		} catch (Exception e) {

			e.printStackTrace();
			return new RESTfullResponse(e.getMessage(), false, null);

		}

	}

	/**
	 * Joins the names in order with commas, so {"name","owner.id"} becomes "name,owner.id", while
	 * a null array clears the string.
	 */
	public void setSelectedAttributes(String[] selectedAttributes) {

		this.selectedAttributes = selectedAttributes;

		// Build the comma separated list of attribute names
		if (getSelectedAttributes() != null) {

			// Reset before the loop because each pass appends to the current value, and the first
			// pass starts from "" so no leading comma is written.
			this.selectedAttributesAsString = null;

			for (String attrName : getSelectedAttributes()) {

				if (this.selectedAttributesAsString != null) {

					this.selectedAttributesAsString += ",";

				} else {

					this.selectedAttributesAsString = "";

				}

				this.selectedAttributesAsString += attrName;

			}

		} else {

			this.selectedAttributesAsString = null;

		}

	}

	public RESTfullResponse update(String 				idString,
								   Map<String, String> 	updatedRecordValues) {

		IBeanAttributes 	record 					= null;
		// Stays null for non-Hibernate sets, which keeps the commit and rollback checks false.
		Boolean				wasTransactionActive	= null;
		Boolean				pendingTransaction		= false;

		HibernateDataSet<? extends IBeanAttributes> hibernateDataSet = null;

		if (this.isHibernateDataSet) {

			hibernateDataSet	 	= (HibernateDataSet<? extends IBeanAttributes>) this.dataset;
			wasTransactionActive	= hibernateDataSet.getSession().getTransaction() != null && hibernateDataSet.getSession().getTransaction().isActive();

		}

		try {

			// Don't update ID field if it is provided
			updatedRecordValues.remove("id");


			// Keys with a dot refer to a relation, identified by the related object's key
			List<String> keys = new ArrayList<String>(updatedRecordValues.keySet());
			// Iterating over a copy of the keys lets the loop remove entries from the map without
			// disturbing the iteration.
			for (String key : keys) {

				if (key.contains(".") && this.isHibernateDataSet) {

					// A transaction is begun at most once per call, and only when none was active
					// on entry; pendingTransaction records that this call owns it.
					if (!(wasTransactionActive) && !(pendingTransaction)) {

						hibernateDataSet.getSession().beginTransaction();
						pendingTransaction = true;

					}

					String value 	= updatedRecordValues.get(key);
					updatedRecordValues.remove(key);

					// For "owner.id" the path is {"owner","id"}; only the first two parts are
					// read.
					String[] 		path 		= key.split("\\.");
					// Loaded lazily once and reused for every later dotted key.
					if (record == null) {
						record = this.dataset.get(idString);
					}

					Class<? extends Object>	relatedClass 	= this.dataset.getAttributeDefinition(path[0]).getType();
					IBeanAttributes 		relatedBean 		= (IBeanAttributes) relatedClass.newInstance();

					// An empty value clears the relation on the bean without calling updateBean.
					if ("".equals(value)) {

						record.setAttribute(path[0], null);

					} else {

						// The string key is set on a fresh instance of the relation's declared
						// type, then read back in its typed form to look the stored object up
						// through the session.
						relatedBean.setAttributeFromString(path[1], value);

						try {

							relatedBean = (IBeanAttributes)hibernateDataSet.getSession().get(relatedClass, (Serializable)relatedBean.getAttribute(path[1]));

							record.setAttribute(path[0], relatedBean);
							record = ((HibernateDataSet<IBeanAttributes>) hibernateDataSet).updateBean(record);

						} catch (TypeMismatchException e) {
							
							e.printStackTrace();
							DIFLogger.getLogger().error("\n\nRESTful Hibernate DataSet updater does not support editing of attributes inside relation objects!\n" +
														"Only changes of relations by passing it's primary key.\n" +
														"This means you can change a child object with another,\n" +
														"but you cannot change an attribute of the child object.\n\n" +
														"Hibernate error: "+e.getMessage()+"\n\n");

							// Rethrown so the outer catch can roll back an owned transaction and
							// report failure.
							throw e;
							
						}

					}

				}

			}

			// Update the remaining plain attributes, if any
			if (!updatedRecordValues.isEmpty()) {

				// Only plain attributes remain here; if all keys were dotted, the record from
				// updateBean is kept.
				record = this.dataset.update(idString, updatedRecordValues);

			}

			if (this.selectedAttributesAsString != null && this.selectedAttributesAsString.contains(".")) {

				Query<? extends IBeanAttributes> query = this.dataset.query().addFields(this.selectedAttributesAsString);

				// With a composite ID, the query filters on each "id.<key>" part taken from the
				// record's embedded ID bean.
				if (this.isHibernateDataSet && hibernateDataSet.isCompositeID()) {

					IBeanAttributes beanID = (IBeanAttributes) record.getAttribute("id");

					for (String key : hibernateDataSet.getCompositeKeys()) {

						query.equals("id."+key, beanID.getAttributeAsString(key));

					}

				} else {

					query.equals(this.dataset.getIDFieldName(), record.getAttributeAsString(this.dataset.getIDFieldName()))
					     .singleValue();

				}

				record = query.singleValue();

			}

			// Commits only a transaction this call opened; one already active on entry is left to
			// its owner.
			if (wasTransactionActive != null && !wasTransactionActive && pendingTransaction) {

				hibernateDataSet.getSession().getTransaction().commit();

			}

			return new RESTfullResponse(true, record);

		} catch (Exception e) {

			e.printStackTrace();
			
			// Rolls back under the same ownership rule as the commit.
			if (wasTransactionActive != null && !wasTransactionActive && pendingTransaction) {

				hibernateDataSet.getSession().getTransaction().rollback();

			}

			return new RESTfullResponse(e.getMessage(), false, null);

		}

	}

}
