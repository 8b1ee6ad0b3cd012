/*
 * Enum with two constants, DIR and FILE, and no other members.
 */
package cn.renrador.file.symbol;

public enum ListType {
    DIR, FILE
}
