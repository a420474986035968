package galtavo.text.fa;

import java.util.ArrayList;
import java.util.List;

public interface PayloadHandler<T, A>
{
  /**
   * Provides the initial payload value.  This value should not have an A value appended.
   *
   * @return The initial value (possibly null).
   */
  T initial();


  /**
   * Provides the initial payload value with the parameter value loaded into the payload.
   *
   * @param entity The data to load into the payload.
   * @return The initial value (possibly null).
   */
  T initial(A entity);


  T add(T payload, A entity);


  T merge(T payload1, T payload2);


  /**
   * Keeps no payload: every method returns null.
   */
  class Empty<T, A> implements PayloadHandler<T, A>
  {
    @Override
    public T initial()
    {
      return null;
    }


    @Override
    public T initial(A entity)
    {
      return null;
    }


    @Override
    public T add(T payload, A entity)
    {
      return null;
    }


    @Override
    public T merge(T payload1, T payload2)
    {
      return null;
    }
  }


  /**
   * Keeps only the most recent entity; merge prefers the second payload.
   */
  class Last<A> implements PayloadHandler<A, A>
  {
    @Override
    public A initial()
    {
      return null;
    }


    @Override
    public A initial(A entity)
    {
      return entity;
    }


    @Override
    public A add(A payload, A entity)
    {
      return entity;
    }


    @Override
    public A merge(A payload1, A payload2)
    {
      return payload2;
    }
  }


  class Listed<A> implements PayloadHandler<List<A>, A>
  {
    @Override
    public List<A> initial()
    {
      // Null until the first entity, so states without entries allocate no list.
      return null;
    }


    @Override
    public List<A> initial(A entity)
    {
      List<A> init = new ArrayList<A>(2);
      init.add(entity);
      return init;
    }


    @Override
    public List<A> add(List<A> payload, A entity)
    {
      // Null entities are dropped and leave the payload unchanged.
      if (entity == null)
        return payload;

      // Appends to the given list in place, so every holder of that list sees the change.
      List<A> eff = (payload == null) ? new ArrayList<A>() : payload;
      eff.add(entity);
      return eff;
    }


    @Override
    public List<A> merge(List<A> pl1, List<A> pl2)
    {
      if (pl1 == null)
        return pl2;
      if (pl2 == null)
        return pl1;
      // Mutates pl1, which then also holds every entry of pl2.
      pl1.addAll(pl2);
      return pl1;
    }
  }
}
