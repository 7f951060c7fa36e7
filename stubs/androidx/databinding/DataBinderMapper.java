// Stand-in for the data-binding runtime's DataBinderMapper (not served), extended by the
// generated leftover com.sylerio.caminossobrarbe.DataBinderMapperImpl. collectDependencies() gives
// the mappers of the libraries this one depends on (none by default).
package androidx.databinding;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
