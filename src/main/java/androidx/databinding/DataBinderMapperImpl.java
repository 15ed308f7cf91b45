package androidx.databinding;

/**
 * Written by hand in the shape the data-binding compiler generates: the mapper DataBindingUtil
 * loads, merging the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.zenrivo.easysquare.DataBinderMapperImpl());
    }
}
