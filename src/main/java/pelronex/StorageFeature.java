/*
 * Lists the storage techniques and recovery operation types the program knows about, each with a
 * display name, a description and a supported flag fixed at declaration. The two static methods
 * filter values() by that flag into new EnumSets, so between them they split the constants into
 * two disjoint groups. toString joins the display name and the description.
 */
package pelronex;

import java.util.EnumSet;
import java.util.Set;

/**
 * 存储特性枚举类
 * 列定义之外的数据存储技术和功能，每项标明是否已支持
 * 按功能分类：数据结构、表组织、分区、压缩、LOB、索引特性、对象类型和数据恢复操作类型
 */
public enum StorageFeature {
    // 数据结构特性
    CHAINED_ROW("链式行", "行数据跨越多个数据块存储", true),
    MIGRATED_ROW("迁移行", "行数据因更新而迁移到其他块", true),
    INLINE_LOB("行内LOB", "小型LOB数据存储在行内", true),
    OUT_OF_LINE_LOB("行外LOB", "大型LOB数据存储在独立段中", true),

    // 表组织特性
    HEAP_TABLE("堆组织表", "标准表类型，数据无序存储", true),
    INDEX_ORGANIZED_TABLE("索引组织表", "数据存储在主键索引结构中，支持 overflow 段列重组", true),
    CLUSTER_TABLE("聚簇表", "相关表数据存储在相同块中 [尚未支持]", false),
    GLOBAL_TEMP_TABLE("全局临时表", "会话或事务级别临时表 [尚未支持]", false),

    // 分区特性
    RANGE_PARTITION("范围分区", "按值范围进行数据分区", true),
    LIST_PARTITION("列表分区", "按离散值列表进行数据分区", true),
    HASH_PARTITION("哈希分区", "按哈希值进行数据分区", true),
    COMPOSITE_PARTITION("复合分区", "组合多种分区策略 [尚未支持]", false),
    INTERVAL_PARTITION("间隔分区", "自动创建新分区的范围分区 [尚未支持]", false),

    // 压缩特性
    BASIC_COMPRESSION("基本压缩", "直接路径加载时压缩 [尚未支持]", false),
    ADVANCED_COMPRESSION("高级行压缩", "OLTP数据压缩 [尚未支持]", false),
    HCC_COMPRESSION("混合列压缩", "列存储格式高压缩（Exadata）[尚未支持]", false),

    // LOB特性
    BASICFILE_LOB("BasicFile LOB", "传统LOB存储格式", true),
    SECUREFILE_LOB("SecureFile LOB", "高性能LOB存储格式", true),
    LOB_DEDUPLICATION("LOB去重", "SecureFile LOB重复数据消除 [尚未支持]", false),
    LOB_COMPRESSION("LOB压缩", "SecureFile LOB数据压缩 [尚未支持]", false),

    // 索引特性
    BTREE_INDEX("B树索引", "标准索引类型", true),
    BITMAP_INDEX("位图索引", "低基数列索引", true),
    FUNCTION_INDEX("函数索引", "基于表达式的索引", true),
    REVERSE_KEY_INDEX("反向键索引", "减少索引热块争用", true),

    // 对象类型特性
    OBJECT_TYPE("对象类型", "用户自定义复合类型 [尚未支持]", false),
    NESTED_TABLE("嵌套表", "存储在单独段中的集合 [尚未支持]", false),
    VARRAY("可变数组", "固定大小有序集合 [尚未支持]", false),

    // 数据恢复操作类型
    DELETED_ROWS("删除行恢复", "DELETE语句删除的数据", true),
    TRUNCATED_TABLE("截断表恢复", "TRUNCATE后的数据恢复", true),
    DROPPED_TABLE("删除表恢复", "DROP TABLE后的数据恢复", true);

    private final String displayName;
    private final String description;
    /**
     * Only this flag drives the two filter methods. The "[尚未支持]" marker in a description is plain
     * text and is never checked against it.
     */
    private final boolean supported;

    StorageFeature(String displayName, String description, boolean supported) {
        this.displayName = displayName;
        this.description = description;
        this.supported = supported;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * 获取所有支持的存储特性
     */
    public static Set<StorageFeature> getSupportedFeatures() {
        // EnumSet iterates in declaration order. Each call builds a new set, so a caller can
        // modify the result without affecting later calls.
        Set<StorageFeature> supported = EnumSet.noneOf(StorageFeature.class);
        for (StorageFeature feature : StorageFeature.values()) {
            if (feature.isSupported()) {
                supported.add(feature);
            }
        }
        return supported;
    }

    /**
     * 获取所有尚未支持的存储特性
     */
    public static Set<StorageFeature> getUnsupportedFeatures() {
        // This is the complement of getSupportedFeatures, so every constant lands in exactly one
        // of the two sets. With the current declarations that is 18 supported and 12 unsupported
        // out of 30.
        Set<StorageFeature> unsupported = EnumSet.noneOf(StorageFeature.class);
        for (StorageFeature feature : StorageFeature.values()) {
            if (!feature.isSupported()) {
                unsupported.add(feature);
            }
        }
        return unsupported;
    }

    /**
     * 获取特性的完整描述
     */
    @Override
    public String toString() {
        // For HEAP_TABLE this yields "堆组织表 - 标准表类型，数据无序存储". Because it overrides the default,
        // which returns name(), this text cannot be passed back to valueOf.
        return String.format("%s - %s", displayName, description);
    }
}
