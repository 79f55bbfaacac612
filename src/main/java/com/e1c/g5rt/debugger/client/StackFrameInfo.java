package com.e1c.g5rt.debugger.client;

import com.e1c.g5rt.core.debug.StackObjectInfo;
import com.e1c.g5rt.core.lang.QNameInfo;
import com.google.common.base.Preconditions;

import java.util.Collection;

/**
 * Структура для хранения данных "кадра стека".
 */
public final class StackFrameInfo
{

    private final int id;

    private final String debugModuleId;

    private final QNameInfo moduleName;

    private final byte[] checksum;

    private final String method;

    private final int lineNumber;

    private final Collection<StackObjectInfo> variables;

    /**
     * Создает новый экземпляр {@link StackFrameInfo}.
     *
     * @param id идентификатор кадра стека, не отрицательный
     * @param debugModuleId идентификатор модуля отладки
     * @param moduleName имя модуля, выполнение которого приостановлено в данном кадре
     * @param checksum контрольная сумма модуля
     * @param method наименование метода, выполнение которого приостановлено в данном кадре
     * @param lineNumber номер строки, на котором произошло приостановление, не отрицательный
     * @param variables переменные, видимые в области видимости данного кадра стека
     */
    public StackFrameInfo(
        final int id,
        final String debugModuleId,
        final QNameInfo moduleName,
        final byte[] checksum,
        final String method,
        final int lineNumber,
        final Collection<StackObjectInfo> variables)
    {
        // Zero is allowed for both id and line number. A negative value throws
        // IllegalStateException, not IllegalArgumentException.
        Preconditions.checkState(id >= 0);
        Preconditions.checkState(lineNumber >= 0);
        this.id = id;
        // None of the reference arguments are checked, so any of them may be null.
        this.debugModuleId = debugModuleId;
        this.moduleName = moduleName;
        // The array is held by reference, not copied, so changes made by the caller or by a reader
        // of getChecksum show up here.
        this.checksum = checksum;
        this.method = method;
        this.lineNumber = lineNumber;
        // The collection is stored as given and returned as is by getVariables.
        this.variables = variables;
    }

    /**
     * Возвращает идентификатор кадра стека.
     *
     * @return числовой идентификатор кадра стека
     */
    public int getId()
    {
        return id;
    }

    /**
     * Возвращает имя модуля, содержащего метод.
     *
     * @return имя модуля
     */
    public QNameInfo getModuleName()
    {
        return moduleName;
    }

    /**
     * Возвращает идентификатор модуля.
     *
     * @return идентифицирует модуль для отладки
     */
    public String getDebugModuleId()
    {
        return debugModuleId;
    }

    /**
     * Возвращает {@link StackFrameInfo#method}.
     *
     * @return наименование метода
     */
    public String getMethod()
    {
        return method;
    }

    /**
     * Возвращает номер строки, на котором произошло приостановление выполнения.
     *
     * @return номер строки
     */
    public int getLineNumber()
    {
        return lineNumber;
    }

    /**
     * Возвращает переменные, находящиеся в области видимости кадра стека.
     *
     * @return коллекция переменных
     */
    public Collection<StackObjectInfo> getVariables()
    {
        return variables;
    }

    /**
     * Возвращает контрольную сумму, описывающую файл.
     *
     * @return значение хэш-суммы
     */
    public byte[] getChecksum()
    {
        return checksum;
    }

    @Override
    public String toString()
    {
        // The checksum is left out of this text.
        return "StackFrameInfo{"
            + "id=" + id
            + ", debugModuleId='" + debugModuleId + '\''
            + ", moduleName=" + moduleName
            + ", method=" + method
            + ", lineNumber=" + lineNumber
            + ", variables=" + variables
            + '}';
    }

}
