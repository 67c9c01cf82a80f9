/*
 * A mutable heatmap cell whose fields callers set directly; every field starts at zero.
 */
package name.sydalia.base.entity

/**
 * One cell of a heatmap: the notes of [startTime, endTime), their count and the count's share of
 * the busiest cell.
 */
class Record {
    var startTime: Long = 0
    var endTime: Long = 0
    var count: Int = 0
    var rate: Float = 0f
}
