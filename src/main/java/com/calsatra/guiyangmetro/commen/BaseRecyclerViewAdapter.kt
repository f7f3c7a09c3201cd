/*
 * Gives RecyclerView adapters a common base that keeps items in one list, attaches click and
 * long-click callbacks to each row as it is bound, and leaves view creation and binding to
 * subclasses. The add and clear helpers refresh the whole list through notifyDataSetChanged.
 */
package com.calsatra.guiyangmetro.commen

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

abstract class BaseRecyclerViewAdapter<T>( val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigning a new list to data sends no notification, whereas addData, addItemData and
     * clearData do.
     */
    var data = ArrayList<T>()
    var onItemClickListener: OnItemClickListener? = null
    var onItemLongClickListener: OnItemLongClickListener? = null
    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The position handed to the listener is the one captured when the row was bound.
        holder!!.itemView.setOnClickListener { v ->
            if (onItemClickListener != null) onItemClickListener!!.onItemClickListener(holder.itemView, position)
        }
        holder.itemView.setOnLongClickListener {
            if (onItemLongClickListener!=null){
                onItemLongClickListener!!.onItemLongClickListener(holder.itemView,position)
            }
            // Returning true consumes every long press, even when no listener is set, so no click
            // follows it, and the listener's Boolean result is ignored.
            true
        }
        // The subclass receives the item at this position, and it throws if data is shorter than
        // the count the view last saw.
        bindData(holder, position, data[position])
    }
    abstract fun bindData(holder: RecyclerView.ViewHolder, position: Int, t: T)
    abstract override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder
    fun setOnClickItemListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }
    fun setOnItemClickLongListener(onItemLongClickListener: OnItemLongClickListener){
        this.onItemLongClickListener = onItemLongClickListener
    }
    fun addData(data: List<T>) {
        this.data.addAll(data)
        notifyDataSetChanged()
    }
    fun addItemData(data: T) {
        this.data.add(data)
        notifyDataSetChanged()
    }

    fun getItemData(position: Int): T {
        return data[position]
    }
    fun clearData() {
        this.data.clear()
        notifyDataSetChanged()
    }
}
