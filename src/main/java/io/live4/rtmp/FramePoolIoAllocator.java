/*
 * Pools MINA IoBuffers by power-of-two capacity so that frame buffers freed after sending can back
 * later allocations of the same size. allocate rounds the request up, polls the matching heap or
 * direct queue, and creates a fresh ByteBuffer on a miss; sizes above maxCachedBufferSize skip the
 * queues entirely. Each buffer it hands out is a CachedBuffer, whose free() offers the backing
 * ByteBuffer to the queue for its capacity unless the wrapper is derived, read-only, oversized,
 * still has live child views or the queue is full. The four AtomicLong counters accumulate byte
 * totals for each outcome so callers can log allocator efficiency.
 */
package io.live4.rtmp;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.vg.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.buffer.AbstractIoBuffer;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.buffer.IoBufferAllocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FramePoolIoAllocator implements IoBufferAllocator {
	static final Logger log = LoggerFactory.getLogger(FramePoolIoAllocator.class);
	private static final int DEFAULT_MAX_POOL_SIZE = 256;
	private static final int DEFAULT_MAX_CACHED_BUFFER_SIZE = 1024 * 1024;
	private static final boolean traceAllocation = false;
	/**
	 * These counters sum buffer capacities in bytes, not buffer counts; allocated only grows on a
	 * pool miss within the cacheable size, so oversized allocations appear in none of them until
	 * freed (then as spilled).
	 */
	public final AtomicLong reused = new AtomicLong();
	public final AtomicLong spilled = new AtomicLong();
	public final AtomicLong allocated = new AtomicLong();
	public final AtomicLong freed = new AtomicLong();
	/**
	 * Keyed by the caller's stack frame text; allocate only increments it while traceAllocation is
	 * set.
	 */
	public final ObjectIntHashMap<String> allocationSites = new ObjectIntHashMap<>();

	/**
	 * Zero disables the limit: maxPoolSize 0 removes the queue-length cap in free,
	 * maxCachedBufferSize 0 makes every size poolable.
	 */
	final int maxPoolSize;
	final int maxCachedBufferSize;

	/**
	 * Keyed by normalized capacity; newPoolMap fills every key up front, so lookups in allocate
	 * find a queue without locking or lazy creation.
	 */
	final Map<Integer, Queue<CachedBuffer>> heapBuffers;
	final Map<Integer, Queue<CachedBuffer>> directBuffers;

	public FramePoolIoAllocator() {
		this(DEFAULT_MAX_POOL_SIZE, DEFAULT_MAX_CACHED_BUFFER_SIZE);
	}

	public FramePoolIoAllocator(int maxPoolSize, int maxCachedBufferSize) {
		if (maxPoolSize < 0) {
			throw new IllegalArgumentException("maxPoolSize: " + maxPoolSize);
		}
		if (maxCachedBufferSize < 0) {
			throw new IllegalArgumentException("maxCachedBufferSize: " + maxCachedBufferSize);
		}

		this.maxPoolSize = maxPoolSize;
		this.maxCachedBufferSize = maxCachedBufferSize;

		heapBuffers = newPoolMap();
		directBuffers = newPoolMap();
	}
	
	public int getMaxPoolSize() {
		return maxPoolSize;
	}
	
	public int getMaxCachedBufferSize() {
		return maxCachedBufferSize;
	}

	/**
	 * Keys are 0, 2^0 through 2^30 and Integer.MAX_VALUE, which together cover every value
	 * normalizeCapacity can return.
	 */
	static Map<Integer, Queue<CachedBuffer>> newPoolMap() {
		Map<Integer, Queue<CachedBuffer>> poolMap = new ConcurrentHashMap<>();
		for (int i = 0; i < 31; i++) {
			poolMap.put(1 << i, new ConcurrentLinkedQueue<>());
		}
		poolMap.put(0, new ConcurrentLinkedQueue<>());
		poolMap.put(Integer.MAX_VALUE, new ConcurrentLinkedQueue<>());
		return poolMap;
	}
	
	// Rounds up to the next power of two, capped at Integer.MAX_VALUE
	static int normalizeCapacity(int requestedCapacity) {
		if (requestedCapacity < 0) {
			return Integer.MAX_VALUE;
		}

		// Example: 1000 gives highestOneBit 512, which is below 1000, so it shifts to 1024; an
		// exact 1024 is left unchanged; 0 stays 0.
		int newCapacity = Integer.highestOneBit(requestedCapacity);
		newCapacity <<= (newCapacity < requestedCapacity ? 1 : 0);

		// A request above 2^30 shifts 2^30 into the sign bit, so the negative result is mapped to
		// Integer.MAX_VALUE.
		return newCapacity < 0 ? Integer.MAX_VALUE : newCapacity;
	}
	
	/**
	 * With the default 1 MiB limit, a request of 1,500,000 normalizes to 2,097,152 and is
	 * allocated fresh without touching a queue; a request of 1000 is served from the 1024 queue.
	 */
	@Override
	public IoBuffer allocate(int requestedCapacity, boolean direct) {
		int capacity = normalizeCapacity(requestedCapacity);
		Queue<CachedBuffer> queue;
		CachedBuffer buf;
		IoBuffer retbuf = null;
		if (maxCachedBufferSize != 0 && capacity > maxCachedBufferSize) {
			if (direct) {
				retbuf = wrap(ByteBuffer.allocateDirect(capacity));
			} else {
				retbuf = wrap(ByteBuffer.allocate(capacity));
			}
		} else {
			if (direct) {
				queue = directBuffers.get(capacity);
			} else {
				queue = heapBuffers.get(capacity);
			}
			buf = queue.poll();
			if (buf != null) {
				// A pooled buffer keeps whatever position, limit, auto-expand and byte order its
				// last user left, so all of it is reset before reuse.
				buf.clear();
				buf.setAutoExpand(false);
				buf.order(ByteOrder.BIG_ENDIAN);
				reused.addAndGet(capacity);
				retbuf = buf;
			} else {
				if (direct) {
					retbuf = wrap(ByteBuffer.allocateDirect(capacity));
				} else {
					retbuf = wrap(ByteBuffer.allocate(capacity));
				}
				allocated.addAndGet(capacity);
			}
			if (traceAllocation) {
				StackTraceElement[] elts = Thread.currentThread().getStackTrace();
				allocationSites.addTo(stackTraceToString(elts[2]), 1);
			}
		}
		// The limit is the requested size, not the rounded capacity, so a 1000-byte request sees
		// exactly 1000 writable bytes in a 1024-byte buffer.
		retbuf.limit(requestedCapacity);
		return retbuf;
	}
	
	private static String stackTraceToString(StackTraceElement elt) {
		return elt.toString();
	}
	
	/**
	 * Only the raw ByteBuffer is returned and its wrapper is dropped, so this buffer has no free()
	 * path back to the pool.
	 */
	@Override
	public ByteBuffer allocateNioBuffer(int capacity, boolean direct) {
		return allocate(capacity, direct).buf();
	}

	/**
	 * A ByteBuffer wrapped here can join the pool on free only if its capacity is a key of the
	 * pool map; any other capacity is counted as spilled.
	 */
	@Override
	public IoBuffer wrap(ByteBuffer nioBuffer) {
		return new CachedBuffer(nioBuffer);
	}

	@Override
	public void dispose() {
	}
	
	private class CachedBuffer extends AbstractIoBuffer {
		private ByteBuffer buf;
		private StackTraceElement[] freedFrom;
		private CachedBuffer parent;
		/**
		 * Incremented by retain for each duplicate, slice or read-only view and decremented when
		 * that view frees; the root is pooled only while it is zero.
		 */
		AtomicInteger refcount = new AtomicInteger(0);
		private List<StackTraceElement[]> childrenFrom;
		private boolean released;

		protected CachedBuffer(ByteBuffer buf) {
			super(FramePoolIoAllocator.this, buf.capacity());
			this.buf = buf;
			this.buf.order(ByteOrder.BIG_ENDIAN);
		}

		/**
		 * Derived views keep a parent link so their free can decrement the root's refcount; they
		 * themselves are never pooled.
		 */
		protected CachedBuffer(CachedBuffer parent, ByteBuffer buf) {
			super(parent);
			this.parent = parent;
			this.buf = buf;
		}

		@Override
		public ByteBuffer buf() {
			if (buf == null) {
				throw new IllegalStateException("Buffer has been freed already.");
			}
			return buf;
		}

		/**
		 * When AbstractIoBuffer swaps in a new backing buffer, the old one goes through the
		 * pooling checks.
		 */
		@Override
		protected void buf(ByteBuffer buf) {
			ByteBuffer oldBuf = this.buf;
			this.buf = buf;
			free(oldBuf);
		}

		@Override
		protected IoBuffer duplicate0() {
			return new CachedBuffer(this, retain(buf().duplicate()));
		}

		private ByteBuffer retain(ByteBuffer buf) {
			refcount.incrementAndGet();
			return buf;
		}

		@Override
		protected IoBuffer slice0() {
			return new CachedBuffer(this, retain(buf().slice()));
		}

		@Override
		protected IoBuffer asReadOnlyBuffer0() {
			return new CachedBuffer(this, retain(buf().asReadOnlyBuffer()));
		}

		@Override
		public byte[] array() {
			return buf().array();
		}

		@Override
		public int arrayOffset() {
			return buf().arrayOffset();
		}

		@Override
		public boolean hasArray() {
			return buf().hasArray();
		}

		@Override
		public void free() {
			// red5 frees a sent message's buffer twice: after encoding it and again on release.
			if (released) return;
			released = true;
			if (traceAllocation) {
				freedFrom = Thread.currentThread().getStackTrace();
			}
			if (buf != null) {
				log.trace("free {}", buf);
			}
			free(buf);
			// After free, buf() throws IllegalStateException on this wrapper. A derived one keeps
			// its view, since red5 clears a video message's buffer after freeing it.
			if (!isDerived()) buf = null;
		}

		/**
		 * The parent's refcount drops before any other check, so a child's release counts even
		 * though the child itself is never pooled.
		 */
		private void free(ByteBuffer buf) {
			Queue<CachedBuffer> bufferQueue;
			if (parent != null) {
				parent.refcount.decrementAndGet();
			}
			if (buf == null || buf.isReadOnly() || isDerived()) {
				log.debug("cant release buffer {}", this);
				return;
			}
			if (FramePoolIoAllocator.this.maxCachedBufferSize != 0
					&& buf.capacity() > FramePoolIoAllocator.this.maxCachedBufferSize) {
				log.debug("spill: buffer too large {}", this);
				spilled.addAndGet(buf.capacity());
				return;
			}
			// A root refused here is not re-offered when its children later free, so its memory is
			// left to garbage collection.
			if (refcount.get() != 0) {
				log.debug("cant release buffer. child buffers exist {}", this);
				if (traceAllocation) {
					logStackTrace(trimmedStackTrace(freedFrom));
				}
				return;
			}
			if (buf.isDirect()) {
				bufferQueue = directBuffers.get(buf.capacity());
			} else {
				bufferQueue = heapBuffers.get(buf.capacity());
			}
			if (bufferQueue == null) {
				log.warn("cant find pool for {}", this);
				spilled.addAndGet(buf.capacity());
				return;
			}
			// With the default 256, the 257th idle buffer of one capacity is spilled instead of
			// queued.
			if (FramePoolIoAllocator.this.maxPoolSize != 0 && bufferQueue.size() >= FramePoolIoAllocator.this.maxPoolSize) {
				log.debug("spill: no space in pool {}", this);
				spilled.addAndGet(buf.capacity());
				return;
			}
			// A fresh wrapper is queued so the reused entry starts with released false, refcount 0
			// and no parent, independent of any stale reference to this wrapper.
			bufferQueue.offer(new CachedBuffer(buf));
			freed.addAndGet(buf.capacity());
		}
		
		private List<StackTraceElement> trimmedStackTrace(StackTraceElement[] freedFrom) {
			// Frames 4 to 13 are kept, skipping the innermost frames of getStackTrace and free.
			return Utils.list(freedFrom).subList(4, Math.min(14, freedFrom.length));
		}
		
		private void logStackTrace(List<StackTraceElement> l) {
			for (StackTraceElement e : l) {
				log.debug("{}", e);
			}
		}
		
		@Override
		public String toString() {
			if (buf == null) {
				return "CachedBuffer[released]";
			} else {
				return super.toString();
			}
		}

	}

}
