/*
 * Lists the value kinds a template attribute definition can normalise values into.
 */
package minelio.hundred_years_war.main.template.attribute;

/**
 * 模板自定义属性支持的值类型。
 */
public enum TemplateAttributeType {
    BOOLEAN,
    INTEGER,
    DOUBLE,
    STRING,
    STRING_LIST,
    INTEGER_LIST,
    DOUBLE_LIST,
    JSON,
    TAGS
}
