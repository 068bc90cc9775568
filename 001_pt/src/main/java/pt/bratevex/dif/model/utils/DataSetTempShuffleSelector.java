/*
 * Moves records keyed by an id attribute between an available list data set and a selected one.
 * Both sets are kept in the user session under sessionKey plus ":Available" and ":Selected", so
 * the state outlasts this object. The constructor reads both sets back from the session.
 * initialize builds them from lists, removes the selected records from the available set, turns on
 * change tracking and stores both sets. add and delete each move one record across. Every other
 * operation throws NotInitializedException until both sets exist, and cleanUpSessionAndData stores
 * nulls.
 */
package pt.bratevex.dif.model.utils;

import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.model.dataset.ChangeDescriptor;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.utils.common.IBeanAttributes;

public class DataSetTempShuffleSelector<T extends IBeanAttributes> {

    private ListDataSet<T> availableDS;
    private Class<T> clazz;
    private String idAttributeName;
    private ListDataSet<T> selectedDS;
    private String sessionKey;
    private IDIFSession userSession;

    public DataSetTempShuffleSelector(Class<T> clazz, String sessionKey, IDIFSession userSession, String idAttributeName) {
        super();
        this.idAttributeName = idAttributeName;
        this.sessionKey = sessionKey;
        this.userSession = userSession;
        this.clazz = clazz;

        // Restore the data sets already stored in the session, if any
        availableDS = (ListDataSet<T>) this.userSession.getAttribute(this.sessionKey + ":Available");
        // If either attribute is missing, isInitialized reports false until initialize is called.
        selectedDS = (ListDataSet<T>) this.userSession.getAttribute(this.sessionKey + ":Selected");

    }

    public void add(String id) throws NotInitializedException, DataSetException {

        if (!isInitialized()) {
            throw new NotInitializedException();
        }

        // A record that is already selected, or that is not in the available set, is ignored, so
        // repeating add for the same id does nothing.
        if (selectedDS.get(id) == null) {
            T instance = availableDS.get(id);
            if (instance != null) {
                availableDS.delete(id);

                // If the selected set already tracks a change for this id, the record is undeleted
                // there instead of being inserted a second time; delete uses the same pattern for
                // the available set.
                if (getSelectedRecordsChanges().get(id) != null) {
                    selectedDS.undelete(id);
                } else {
                    selectedDS.insert(instance);
                }
            }
        }
    }

    public void cleanUpSessionAndData() {

        availableDS = null;
        selectedDS = null;

        persistInSession();
    }

    public void delete(String id) throws NotInitializedException, DataSetException {

        if (!isInitialized()) {
            throw new NotInitializedException();
        }

        if (selectedDS.get(id) != null) {
            T instance = selectedDS.get(id);
            if (instance != null) {
                selectedDS.delete(id);
                if (availableDS.getChanges().get(id) != null) {
                    availableDS.undelete(id);
                } else {
                    availableDS.insert(instance);
                }
            }
        }

    }

    public ListDataSet<T> getAvailableDS() throws NotInitializedException {

        if (!isInitialized()) {
            throw new NotInitializedException();
        }
        return availableDS;

    }

    public ListDataSet<T> getSelectedDS() throws NotInitializedException {

        if (!isInitialized()) {
            throw new NotInitializedException();
        }
        return selectedDS;
    }

    public List<T> getSelectedRecords() throws DataSetException, NotInitializedException {

        if (!isInitialized()) {
            throw new NotInitializedException();
        }
        return selectedDS.query().asList();
    }

    public Map<String, ChangeDescriptor<T>> getSelectedRecordsChanges() throws DataSetException, NotInitializedException {

        if (!isInitialized()) {
            throw new NotInitializedException();
        }
        return selectedDS.getChanges();
    }

    public void initialize(List<T> available, List<T> selected) throws DataSetException {

        selectedDS = new ListDataSet<T>(clazz, idAttributeName, selected);
        selectedDS.setTrackChanges(true);

        availableDS = new ListDataSet<T>(clazz, idAttributeName, available);
        for (T record : selectedDS.query().asList()) {
            availableDS.delete(record.getAttributeAsString(idAttributeName));
        }
        // Tracking is switched on only after the loop, so removing the already-selected records
        // happens before any change is tracked.
        availableDS.setTrackChanges(true);

        persistInSession();
    }

    public boolean isInitialized() {

        return availableDS != null && selectedDS != null;
    }

    protected void persistInSession() {

        // Stores the current references, including the nulls after cleanup, so a later selector
        // built with the same key and session starts from this state.
        userSession.addAttribute(sessionKey + ":Available", availableDS);
        userSession.addAttribute(sessionKey + ":Selected", selectedDS);
    }
}
