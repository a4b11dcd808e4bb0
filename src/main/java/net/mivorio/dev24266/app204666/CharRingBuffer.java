/*
 * Fixed-size circular buffer of chars that keeps the most recent characters. Adding at either end
 * overwrites the opposite end once the buffer is full, and endsWith compares the newest characters
 * with a suffix. The contents run from head for size slots, and every index is wrapped by masking
 * against a power-of-two length.
 */
package net.mivorio.dev24266.app204666;

import java.util.NoSuchElementException;

public final class CharRingBuffer
{

    /**
     * Buffer length minus one. Because the length is a power of two, and-ing with it wraps any
     * index into range, including head - 1 from 0 to length - 1.
     */
    int mask;
    final char buffer[];
    int head;
    int size;

    public CharRingBuffer(int capacity)
    {
        int length;
        // Rounds capacity up to the next power of two by spreading the top set bit of capacity - 1
        // rightward and adding one, with a floor of 4. For example, 5 gives 4, then 6, then 7, so
        // the length is 8, and exactly 8 stays 8.
        if(capacity >= 4)
        {
            int k = capacity - 1;
            k |= k >>> 1;
            k |= k >>> 2;
            k |= k >>> 4;
            k |= k >>> 8;
            length = (k | k >>> 16) + 1;
        } else
        {
            length = 4;
        }
        buffer = new char[length];
        mask = buffer.length - 1;
    }

    public final int remaining()
    {
        return buffer.length - size;
    }

    /**
     * Steps head back one slot and writes there. When the buffer is already full, that slot held
     * the last character, so the last character is dropped and size stays at capacity.
     */
    public final void addFirst(char c)
    {
        head = head - 1 & mask;
        buffer[head] = c;
        if(size == buffer.length)
        {
            return;
        } else
        {
            size++;
            return;
        }
    }

    /**
     * Compares the last suffix.length() characters with the suffix. start is left unwrapped and
     * masked per index. An empty suffix always matches.
     */
    public final boolean endsWith(CharSequence suffix)
    {
        if(size < suffix.length())
        {
            return false;
        }
        int n = suffix.length();
        int start = (size - suffix.length()) + head;
        for(int i = 0; i < n; i++)
        {
            if(buffer[start + i & mask] != suffix.charAt(i))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Same tail comparison as the CharSequence version, against a char array.
     */
    public final boolean endsWith(char suffix[])
    {
        if(size < suffix.length)
        {
            return false;
        }
        int n = suffix.length;
        int start = (size - suffix.length) + head;
        for(int i = 0; i < n; i++)
        {
            if(buffer[start + i & mask] != suffix[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Throws NoSuchElementException when empty, unlike peekFirst and peekLast, which return '\0'.
     */
    public final char removeFirst()
    {
        if(size == 0)
        {
            throw new NoSuchElementException();
        } else
        {
            char c = buffer[head];
            head = head + 1 & mask;
            size--;
            return c;
        }
    }

    /**
     * Writes just past the last character. When full, that slot is the oldest one at head, so head
     * advances and the first character is dropped. Always returns true.
     */
    public final boolean addLast(char c)
    {
        buffer[mask & head + size] = c;
        if(size == buffer.length)
        {
            head = head + 1 & mask;
            return true;
        } else
        {
            size++;
            return true;
        }
    }

    public final char peekFirst()
    {
        if(size == 0)
        {
            return '\0';
        } else
        {
            return buffer[head];
        }
    }

    /**
     * The last character sits at head + size - 1, wrapped by the mask.
     */
    public final char peekLast()
    {
        if(size == 0)
        {
            return '\0';
        } else
        {
            return buffer[mask & (head + size) - 1];
        }
    }

    @Override
    public final String toString()
    {
        char chars[];
        int start;
        int end;
        chars = new char[size];
        if(size > 0)
        {
            start = head;
            // end is one past the last char. When end is not after start, the contents wrap and are
            // copied in two pieces.
            end = mask & head + size;
            if(start < end)
            {
                System.arraycopy(buffer, start, chars, 0, size);
            } else
            if(start == 0)
            {
                // Start 0 with end not after it means end wrapped to 0, so the buffer is full and
                // one copy takes everything.
                System.arraycopy(buffer, 0, chars, 0, size);
            } else
            if(start >= end)
            {
                // For length 8, head 6 and size 4, end is 2: two chars come from slots 6 and 7,
                // then two from slots 0 and 1.
                int k = buffer.length - start;
                System.arraycopy(buffer, start, chars, 0, k);
                System.arraycopy(buffer, 0, chars, k, end);
            }
        }
        return new String(chars);
    }
}
