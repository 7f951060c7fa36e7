// Stand-in for the data-binding base adapters' mapper, which the app's generated
// DataBinderMapperImpl lists as its one dependency. It maps no layouts.
package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
